/*
 * Turns one captured protocol into readable MongoDB shell text, appending it to a StringBuilder
 * owned by the caller. The caller passes a prefix such as "db.users" or "bulk", so repeated calls
 * can build one multi-statement script. Documents and filters are rendered through the shell-mode
 * serializer. Some types only write a fixed label.
 */
package com.talnolio.xrebel.io.mongodb3;

import com.mongodb.MongoNamespace;
import com.mongodb.bulk.DeleteRequest;
import com.mongodb.bulk.InsertRequest;
import com.mongodb.bulk.UpdateRequest;
import com.talnolio.xrebel.sdk.io.mongodb.JSONSerializer;
import com.talnolio.xrebel.sdk.io.mongodb3.XrMongoDBProtocol;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;

public class MongoDB3QueryBuilder {
    
    /** Writes documents in Shell Mode. */
    private final JSONSerializer serializer = new MongoDB3ShellModeSerializer();
    
    
    /**
     * Creates a MongoDB Shell-like query string. It's just for displaying the query to user,
     * not for serializing.
     */
    void appendProtocol(StringBuilder q, XrMongoDBProtocol p, String prefix) {
        // The prefix is used only by QUERY, INSERT, DELETE and UPDATE. COMMAND builds its own
        // "use" line, and the remaining cases write fixed words.
        switch (p.__xr__type()) {
            case QUERY:         handleQuery(q, p, prefix); break;
            case INSERT:        handleInsert(q, p, prefix); break;
            case DELETE:        handleDelete(q, p, prefix); break;
            case UPDATE:        handleUpdate(q, p, prefix); break;
            case GENERIC_WRITE: handleGenericWrite(q); break;
            case COMMAND:       handleCommand(q, p); break;
            case GET_MORE:      handleGetMore(q); break;
            case KILL_CURSOR:   handleKillCursor(q); break;
            // An unknown type is written into the query text itself instead of throwing, so the
            // display still gets a string.
            default:            q.append("Error: unsupported protocol type ").append(p.__xr__type());
        }
    }
    
    private void handleQuery(StringBuilder q, XrMongoDBProtocol pr, String prefix) {
        q.append(prefix);
        q.append(".find(");
        // Only the first request is rendered, so the request list must hold at least one entry. If
        // the serializer returns null for an unsupported object, StringBuilder appends the text
        // "null".
        q.append(serializer.toJSON(pr.__xr__requests().get(0)));
        q.append(")");
    }

    private void handleInsert(StringBuilder q, XrMongoDBProtocol pr, String prefix) {
        q.append(prefix);
        q.append(".insert(");
        // A single insert is shown as one document, and several are shown as an array. For
        // example, two requests give prefix.insert([{...}, {...}]).
        if (pr.__xr__requests().size() == 1) {
            q.append(serializer.toJSON(((InsertRequest) pr.__xr__requests().get(0)).getDocument()));
        } else {
            List<BsonDocument> ds = new ArrayList<BsonDocument>(pr.__xr__requests().size());
            for (Object r : pr.__xr__requests())
                ds.add(((InsertRequest) r).getDocument());
            q.append(serializer.toJSON(ds));
        }
        q.append(")");
    }
    
    private void handleDelete(StringBuilder q, XrMongoDBProtocol pr, String prefix) {
        // The flag puts a newline between statements, with none before the first or after the
        // last. For example, two deletes on prefix db.c give
        // "db.c.remove({...})\ndb.c.remove({...})".
        boolean first = true;
        for (Object r : pr.__xr__requests()) {
            if (first)
                first = false;
            else
                q.append("\n");
            q.append(prefix);
            q.append(".remove(");
            q.append(serializer.toJSON(((DeleteRequest) r).getFilter()));
            q.append(")");
        }
    }
    
    private void handleUpdate(StringBuilder q, XrMongoDBProtocol pr, String prefix) {
        boolean first = true;
        for (Object r : pr.__xr__requests()) {
            if (first)
                first = false;
            else
                q.append("\n");
            q.append(prefix);
            q.append(".update(");
            // Each update is rendered as filter then update document, and every request repeats
            // the prefix on its own line.
            q.append(serializer.toJSON(((UpdateRequest) r).getFilter()));
            q.append(", ");
            q.append(serializer.toJSON(((UpdateRequest) r).getUpdate()));
            q.append(")");
        }
    }

    private void handleGenericWrite(StringBuilder q) {
        q.append("GenericWrite");
    }

    private void handleCommand(StringBuilder q, XrMongoDBProtocol pr) {
        // The prefix is ignored here. The database name from the namespace opens a "use"
        // statement, and the command document goes to db.runCommand.
        q.append("use " + ((MongoNamespace)pr.__xr__namespace()).getDatabaseName() + ";\n");
        q.append("db.runCommand(");
        q.append(serializer.toJSON(pr.__xr__requests().get(0)));
        q.append(")");
    }

    private void handleGetMore(StringBuilder q) {
        q.append("GetMore");
    }

    private void handleKillCursor(StringBuilder q) {
        q.append("KillCursor");
    }
}
