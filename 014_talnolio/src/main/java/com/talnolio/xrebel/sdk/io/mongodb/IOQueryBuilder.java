/*
 * Turns an intercepted MongoDB wire message into a MongoDBIOQuery whose body is a shell-style
 * command string such as db.users.find(...). toIOQuery reads the timing and op code. An
 * OP_GET_MORE that arrives while a query is active is folded into that query and yields null;
 * otherwise getProcessedQuery dispatches on the op code to a per-operation formatter. The
 * formatters append text to a StringBuilder and pass every argument to asJSON, which uses the
 * serializer the injected module supplies for the message's class loader. The class keeps no state
 * besides that module.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.Platform;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class IOQueryBuilder {
  
  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  private final MongoDBModule module;
  
  @Inject
  public IOQueryBuilder(MongoDBModule module) {
    this.module = module;
  }

  /**
   * Extract information from MongoDB message and turn into an IOQuery.
   * May return null if given message does not represent something reportable.
   */
  public MongoDBIOQuery toIOQuery(XrMongoDBMessage message, ClassLoader cl, StackSnapshot stack, MongoDBIOQuery activeQuery, Exception exc) {
    // Any RuntimeException is logged together with the message and then rethrown, so the caller
    // still sees it.
    try {
      TimeMeasurement tm = message.__xr__time();
      
      // special-case for OP_GET_MORE (which is just to wrap up an active query)
      if (message.__xr__opCode() == XrOpCode.OP_GET_MORE) {
        // A get-more only fetches another cursor page: its duration and row count are added to the
        // active query, which also bumps its roundtrip count, and nothing new is reported.
        if (activeQuery != null) {
          activeQuery.addRoundtrip(tm.durationInNanos, message.__xr__resultCount());
          return null; // no need to report it anywhere
        } else {
          // With no active query, control falls through and the get-more is reported as a query of
          // its own whose body is just OP_GET_MORE.
          log.warn("Unexpected OP_GET_MORE - no active query to place it under");
        }
      }

      // Start time and duration come from the message's own measurement, and the row count from
      // its result count, so the new query starts at one roundtrip.
      return new MongoDBIOQuery(
        getProcessedQuery(message, cl),
        tm.startTimeInMillis,
        tm.durationInNanos,
        stack,
        message.__xr__resultCount(),
        message.__xr__collectionName(),
        exc
      );
    } catch (RuntimeException ex) {
      log.error("Error getting info about MongoDB Message " + message, ex);
      throw ex;
    }
  }

  /**
   * Op code, collection and query are read once and handed to the formatter that matches the op
   * code.
   */
  private String getProcessedQuery(XrMongoDBMessage message, ClassLoader cl) {
    XrOpCode opCode       = message.__xr__opCode();
    String collectionName = message.__xr__collectionName();
    Object query          = message.__xr__query();
    
    switch (opCode) {
      case OP_QUERY:     return handleQueryOp(cl, collectionName, query);
      case OP_INSERT:    return handleInsertOp(message, cl, collectionName);
      case OP_UPDATE:    return handleUpdateOp(message, cl, collectionName, query);
      case OP_DELETE:    return handleDeleteOp(cl, collectionName, query);

      // not actionables
      case OP_GET_MORE:  return opCode.name();
      
      // Any other op code prints its enum name followed directly by the JSON of the message
      // objects, with no separator or parentheses.
      default:           return opCode.name() + asJSON(cl, message.__xr__objects());
    }
  }
  
  /**
   * Queries on the $cmd collection are database commands. The first map entry names the command,
   * and a String value for that entry becomes the collection. For example, {count: "users", query:
   * {...}} is printed as db.users.count(<JSON of the query>).
   */
  private String handleQueryOp(ClassLoader cl, String collectionName, Object query) {
    StringBuilder sb = new StringBuilder();
    
    sb.append("db.");
    boolean printed = false;
    
    // Command formatting applies only when the query is a Map; otherwise printed stays false and
    // the find form below is used.
    if ("$cmd".equals(collectionName) && query instanceof Map) {
      Map<String, Object> m = (Map<String, Object>) query;
      
      Iterator<Map.Entry<String, Object>> iter = m.entrySet().iterator();
      if (iter.hasNext()) {
        printed = true;
        
        // find name of the command
        Map.Entry<String, Object> first = iter.next();
        String cmd = first.getKey();
        Object arg = null;
        
        // is the command applied to a particular class?
        Object firstVal = first.getValue();
        if (firstVal instanceof String) { // db.collectionName.<cmd>
          sb.append(firstVal).append(".");
        } else if (!firstVal.equals(1)) { // not a convention to specify any collections
          arg = firstVal;
        }
        
        sb.append(cmd);
        
        // special-case for findandmodify and mapreduce?
        if ("findandmodify".equalsIgnoreCase(cmd) || "mapreduce".equalsIgnoreCase(cmd)) {
          // log entire query
          Map<String, Object> rest = new LinkedHashMap<String, Object>(m);
          // The command key is removed from a copy, so the remaining options are printed in the
          // map's iteration order without changing the caller's map.
          rest.remove(cmd);
          sb.append("(").append(asJSON(cl, rest)).append(")");
        } else {
          // for other commands, try to get an argument to print out
          if (arg == null) arg = m.get("query");
          if (arg == null) arg = m.get("pipeline");
          
          if (arg != null) {
            sb.append("(").append(asJSON(cl, arg)).append(")");
          } else {
            sb.append("()");
          }
        }
      }
    }
    
    // Covers ordinary queries and also a $cmd query whose map is empty or is not a Map. For
    // example, collection "users" gives db.users.find(<JSON>).
    if (!printed) {
      sb.append(collectionName).append(".find(").append(asJSON(cl, query)).append(")");
    }
    
    return sb.toString();
  }

  /**
   * Every inserted object is serialized together as one argument, giving
   * db.<collection>.insert(<JSON of objects>).
   */
  private String handleInsertOp(XrMongoDBMessage message, ClassLoader cl, String collectionName) {
    StringBuilder sb = new StringBuilder();
    sb.append("db.").append(collectionName).append(".insert(");
    sb.append(asJSON(cl, message.__xr__objects())).append(")");
    return sb.toString();
  }

  /**
   * The query supplies the filters and the message objects supply the updates. When both are lists
   * they are paired by position, with one update call per line.
   */
  private String handleUpdateOp(XrMongoDBMessage message, ClassLoader cl, String collectionName, Object query) {
    StringBuilder sb = new StringBuilder();
    
    Object query2 = message.__xr__objects();
    if (query instanceof List && query2 instanceof List) {
      // a list of queries paired with a list of updates
      List<?> l1 = (List<?>) query;
      Iterator<?> iter = ((List<?>) query2).iterator();
      boolean first = true;
        
      for (Object q1 : l1) {
        // Updates are consumed in step with the filters. Extra updates are ignored, and a shorter
        // update list makes next() throw NoSuchElementException, which toIOQuery logs and
        // rethrows.
        Object q2 = iter.next();

        if (first) {
          first = false;
        } else {
          // Newlines go only between entries, so a two-pair update prints as two lines with no
          // trailing newline.
          sb.append("\n");
        }
        addUpdate(cl, collectionName, q1, q2, sb);
      }
    } else {
      // default, just one object
      addUpdate(cl, collectionName, query, query2, sb);
    }

    return sb.toString();
  }
  
  /**
   * A list query gives one remove call per element, separated by newlines, and an empty list gives
   * an empty string. Any other value gives a single remove call.
   */
  private String handleDeleteOp(ClassLoader cl, String collectionName, Object query) {
    StringBuilder sb = new StringBuilder();

    if (query instanceof List) {
      List<?> l = (List<?>) query;
      boolean first = true;
      
      for (Object q : l) {
        if (first) {
          first = false;
        } else {
          sb.append("\n");
        }
        addRemove(cl, collectionName, q, sb);
      }
    } else {
      addRemove(cl, collectionName, query, sb);
    }

    return sb.toString();
  }

  /**
   * Appends db.<collection>.update(<filter JSON>, <update JSON>) to the shared builder.
   */
  private void addUpdate(ClassLoader cl, String collectionName, Object q1, Object q2, StringBuilder sb) {
    sb.append("db.");
    sb.append(collectionName);
    sb.append(".update(");
    sb.append(asJSON(cl, q1));
    sb.append(", ");
    sb.append(asJSON(cl, q2));
    sb.append(")");
  }

  private void addRemove(ClassLoader cl, String collectionName, Object q, StringBuilder sb) {
    sb.append("db.");
    sb.append(collectionName);
    sb.append(".remove(");
    sb.append(asJSON(cl, q));
    sb.append(")");
  }

  /**
   * The serializer is looked up on every call. A failure is logged and replaced by placeholder
   * text naming the object's identity, so one bad argument does not stop the whole command string
   * from being built.
   */
  private String asJSON(ClassLoader cl, Object o) {
    try {
      return module.getSerializer(cl).toJSON(o);
    } catch (Exception e) {
      log.error("Could not serialize " + Platform.identityString(o), e);
      return "<Could not serialize " + Platform.identityString(o) + ">";
    }
  }
  
}
