/*
 * Turns captured MongoDB protocol messages into mongo-shell-style text and writes it into a
 * StringBuilder that the caller supplies. appendProtocol picks a handler by protocol type, and
 * each handler writes a prefix followed by a shell method call. BSON arguments are written by a
 * shell-mode JSON serializer. getLabelForError gives the same method names with empty arguments,
 * for operations that failed.
 */
package com.talnolio.xrebel.mongodb3.dependent;

import com.mongodb.MongoNamespace;
import com.talnolio.xrebel.mongodb3.sdk.XrMongoDBProtocol;
import com.talnolio.xrebel.mongodb3.sdk.XrProtocolType;
import com.talnolio.xrebel.sdk.io.mongodb.JSONSerializer;
import com.talnolio.xrebel.sdk.io.mongodb.XrWriteRequest;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;

public class MongoDB3QueryBuilder {

  private final JSONSerializer serializer = new MongoDB3ShellModeSerializer();

  /**
   * Appends to the caller's builder instead of returning text, so several protocols can be chained
   * in one buffer. The prefix is the text before each call; for example, "db.users" gives
   * "db.users.find({...})".
   */
  void appendProtocol(StringBuilder sb, XrMongoDBProtocol protocol, String prefix) {
    switch (protocol.__xr__type()) {
      case QUERY:
        this.handleQuery(sb, protocol, prefix);
        break;
      case INSERT:
        this.handleInsert(sb, protocol, prefix);
        break;
      case DELETE:
        this.handleDelete(sb, protocol, prefix);
        break;
      case UPDATE:
        this.handleUpdate(sb, protocol, prefix);
        break;
      case GENERIC_WRITE:
        this.handleGenericWrite(sb);
        break;
      case COMMAND:
        this.handleCommand(sb, protocol);
        break;
      case GET_MORE:
        this.handleGetMore(sb);
        break;
      case KILL_CURSOR:
        this.handleKillCursor(sb);
        break;
      default:
        sb.append("Error: unsupported protocol type ").append(protocol.__xr__type());
    }
  }

  /**
   * Serializes only the first request and ignores the rest. An empty request list makes get(0)
   * throw IndexOutOfBoundsException.
   */
  private void handleQuery(StringBuilder sb, XrMongoDBProtocol protocol, String prefix) {
    sb.append(prefix);
    sb.append(".find(");
    sb.append(this.serializer.toJSON(protocol.__xr__requests().get(0)));
    sb.append(")");
  }

  private void handleInsert(StringBuilder sb, XrMongoDBProtocol protocol, String prefix) {
    sb.append(prefix);
    sb.append(".insert(");
    // One request is written as a single document. Several requests become a JSON array, so two
    // inserts give insert([{...}, {...}]).
    if (protocol.__xr__requests().size() == 1) {
      sb.append(this.serializer.toJSON(((XrWriteRequest) protocol.__xr__requests().get(0)).getDocument()));
    } else {
      List<BsonDocument> documents = new ArrayList<BsonDocument>(protocol.__xr__requests().size());
      for (Object request : protocol.__xr__requests()) {
        documents.add(((XrWriteRequest) request).getDocument());
      }
      sb.append(this.serializer.toJSON(documents));
    }
    sb.append(")");
  }

  /**
   * Each request becomes its own remove statement on its own line, with no semicolon between them.
   * An empty request list appends nothing at all, not even the prefix.
   */
  private void handleDelete(StringBuilder sb, XrMongoDBProtocol protocol, String prefix) {
    boolean first = true;
    for (Object request : protocol.__xr__requests()) {
      if (first) {
        first = false;
      } else {
        sb.append("\n");
      }
      sb.append(prefix);
      sb.append(".remove(");
      sb.append(this.serializer.toJSON(((XrWriteRequest) request).getFilter()));
      sb.append(")");
    }
  }

  /**
   * Works like handleDelete, but each line is update(filter, updateValue), with the two JSON
   * values separated by ", ".
   */
  private void handleUpdate(StringBuilder sb, XrMongoDBProtocol protocol, String prefix) {
    boolean first = true;
    for (Object request : protocol.__xr__requests()) {
      if (first) {
        first = false;
      } else {
        sb.append("\n");
      }
      sb.append(prefix);
      sb.append(".update(");
      sb.append(this.serializer.toJSON(((XrWriteRequest) request).getFilter()));
      sb.append(", ");
      sb.append(this.serializer.toJSON(((XrWriteRequest) request).getUpdateValue()));
      sb.append(")");
    }
  }

  private void handleGenericWrite(StringBuilder sb) {
    sb.append("GenericWrite");
  }

  private void handleCommand(StringBuilder sb, XrMongoDBProtocol protocol) {
    // Commands ignore the prefix and begin with a "use" line naming the database from the
    // namespace. This assumes the namespace is a non-null MongoNamespace; a null namespace throws
    // NullPointerException.
    sb.append("use " + ((MongoNamespace) protocol.__xr__namespace()).getDatabaseName() + ";\n");
    sb.append("db.runCommand(");
    sb.append(this.serializer.toJSON(protocol.__xr__requests().get(0)));
    sb.append(")");
  }

  /**
   * GetMore, KillCursor and GenericWrite write a fixed label with no request details.
   */
  private void handleGetMore(StringBuilder sb) {
    sb.append("GetMore");
  }

  private void handleKillCursor(StringBuilder sb) {
    sb.append("KillCursor");
  }

  /**
   * In case there's an error, create a label representing the type, i.e. db.find();
   *
   * @param prefix Prefix for this database use
   * @param type   The type of this query
   * @return The label
   */
  public String getLabelForError(String prefix, XrProtocolType type) {
    // QUERY through UPDATE use the prefix, while COMMAND and the other types return fixed text. A
    // type that none of these cases match gives an empty string.
    switch (type) {
      case QUERY:
        return prefix + ".find();";
      case INSERT:
        return prefix + ".insert();";
      case DELETE:
        return prefix + ".remove();";
      case UPDATE:
        return prefix + ".update();";
      case GENERIC_WRITE:
        return "GenericWrite";
      case COMMAND:
        return "db.runCommand();";
      case GET_MORE:
        return "GetMore";
      case KILL_CURSOR:
        return "KillCursor";
      default:
        return "";
    }
  }
}
