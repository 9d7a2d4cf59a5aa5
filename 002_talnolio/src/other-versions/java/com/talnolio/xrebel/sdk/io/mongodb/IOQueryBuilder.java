/*
 * Turns instrumented MongoDB driver messages into `MongoDBIOQuery` records with shell-like query
 * text. `toIOQuery` folds `OP_GET_MORE` messages into the thread's current query from
 * `MongoDBCollector` and returns null for them. For other messages, `getProcessedQuery` dispatches
 * on the opcode to handlers that build strings such as `db.users.find(<json>)`. JSON comes from
 * the serializer `MongoDBModule` returns for the driver's class loader, and serialization failures
 * become placeholder text instead of exceptions.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Singleton
public class IOQueryBuilder {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  private final MongoDBModule module;

  @Inject
  public IOQueryBuilder(
    MongoDBModule module
  ) {
    this.module = module;
  }

  /** NB! Might return null!
   * @param message - the message to convert
   * @param classLoader - the classloader using the driver
   * @param stackProvider - a StackTraceBuilder to build the stacktrace
   * @param ex - an exception (if occurred) during execution
   * @return a query tracked by XRebel
   */
  public MongoDBIOQuery toIOQuery(XrMongoDBMessage message, ClassLoader classLoader, StackTraceBuilder stackProvider, Exception ex) {
    try {
      TimeMeasurement time = message.__xr__time();

      // A get-more fetches the next batch of an earlier query. If a query is 10 ms with 1
      // roundtrip and a get-more takes 4 ms for 50 results, the query ends with 2 roundtrips, 14
      // ms and 50 more rows. Without a current query the message becomes its own record with text
      // `"OP_GET_MORE"`.
      if (message.__xr__opCode() == XrOpCode.OP_GET_MORE) {
        MongoDBIOQuery currentQuery = MongoDBCollector.getInstance().findCurrentQuery();
        if (currentQuery != null) {
          currentQuery.addRoundtrip(time.durationInNanos, message.__xr__resultCount());
          return null;
        }
        else {
          log.warn("Unexpected OP_GET_MORE - no active query to place it under");
        }
      }

      return new MongoDBIOQuery(
        getProcessedQuery(message, classLoader),
        time.startTimeInMillis,
        time.durationInNanos,
        stackProvider,
        message.__xr__resultCount(),
        message.__xr__collectionName(),
        ex
      );
    }
    catch (RuntimeException e) {
      // Logged and rethrown; `MongoDBCollector.registerOutMessage` catches it.
      log.error("Error getting info about MongoDB Message " + message, e);
      throw e;
    }
  }

  private String getProcessedQuery(XrMongoDBMessage message, ClassLoader classLoader) {
    XrOpCode opCode = message.__xr__opCode();
    String collectionName = message.__xr__collectionName();
    Object query = message.__xr__query();

    switch (opCode) {
    case OP_QUERY:
      return handleQueryOp(classLoader, collectionName, query);
    case OP_INSERT:
      return handleInsertOp(message, classLoader, collectionName);
    case OP_UPDATE:
      return handleUpdateOp(message, classLoader, collectionName, query);
    case OP_DELETE:
      return handleDeleteOp(classLoader, collectionName, query);
    case OP_GET_MORE:
      return opCode.name();
    default:
      // For other opcodes the serialized objects follow the opcode name directly, with no
      // separator.
      return opCode.name() + asJSON(classLoader, message.__xr__objects());
    }
  }

  private String handleQueryOp(ClassLoader classLoader, String collectionName, Object query) {
    StringBuilder sb = new StringBuilder();
    sb.append("db.");

    boolean handled = false;
    // Commands arrive in the `"$cmd"` collection, with the first map entry naming the command. For
    // example, `{count: "users", query: {age: 5}}` becomes `"db.users.count("` plus the JSON of
    // `{age: 5}` plus `")"`.
    if (collectionName.equals("$cmd") && query instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String,Object> commandMap = (Map<String, Object>) query;
      Iterator<Map.Entry<String,Object>> iter = commandMap.entrySet().iterator();
      if (iter.hasNext()) {
        handled = true;
        Map.Entry<String,Object> command = iter.next();
        String commandName = command.getKey();
        Object commandValue = command.getValue();

        Object commandArg = null;
        if (commandValue instanceof String) {
          sb.append(commandValue);
          sb.append(".");
        }
        else if (!commandValue.equals(1)) {
          commandArg = commandValue;
        }
        sb.append(commandName);

        // For these two commands the whole map minus the command key is serialized. The `remove`
        // changes the message's own map.
        if ("findandmodify".equalsIgnoreCase(commandName) || "mapreduce".equalsIgnoreCase(commandName)) {
          commandArg = commandMap;
          commandMap.remove(commandName);
        }
        if (commandArg == null) {
          // search for the non-empty arg
          commandArg = commandMap.get("query");
        }
        // Falls back to the `"pipeline"` entry when there is neither an explicit argument nor a
        // `"query"`; with none of these the output is `"()"`.
        if (commandArg == null) {
          commandArg = commandMap.get("pipeline");
        }

        if (commandArg != null) {
          sb.append("(");
          sb.append(asJSON(classLoader, commandArg));
          sb.append(")");
        }
        else {
          sb.append("()");
        }
      }
    }

    // Covers plain queries, as well as `"$cmd"` messages whose query is not a map or is empty.
    if (!handled) {
      sb.append(collectionName);
      sb.append(".find(");
      sb.append(asJSON(classLoader, query));
      sb.append(")");
    }

    return sb.toString();
  }

  private String handleInsertOp(XrMongoDBMessage message, ClassLoader classLoader, String collectionName) {
    StringBuilder sb = new StringBuilder();
    sb.append("db.");
    sb.append(collectionName);
    sb.append(".insert(");
    sb.append(asJSON(classLoader, message.__xr__objects()));
    sb.append(")");

    return sb.toString();
  }

  private String handleUpdateOp(XrMongoDBMessage message, ClassLoader classLoader, String collectionName, Object query) {
    StringBuilder sb = new StringBuilder();

    Object objects = message.__xr__objects();

    // Batched updates pair the i-th query with the i-th object, one line each. If the objects list
    // is shorter, `next()` throws, and `toIOQuery` logs and rethrows that.
    if ((query instanceof List) && (objects instanceof List<?>)) {
      List<?> queryList = (List<?>) query;
      List<?> objectsList = (List<?>) objects;

      boolean first = true;
      Iterator<?> it2 = objectsList.iterator();
      for (Object queryEntry : queryList) {
        if (!first) {
          sb.append("\n");
        }
        first = false;
        addUpdate(classLoader, collectionName, queryEntry, it2.next(), sb);
      }
    }
    else {
      addUpdate(classLoader, collectionName, query, objects, sb);
    }
    return sb.toString();
  }

  private String handleDeleteOp(ClassLoader classLoader, String collectionName, Object query) {
    StringBuilder sb = new StringBuilder();

    // Each query in a batched delete gets its own remove line.
    if (query instanceof List<?>) {
      List<?> list1 = (List<?>) query;

      boolean first = true;
      for (Object queryEntry : list1) {
        if (!first) {
          sb.append("\n");
        }
        first = false;
        addRemove(classLoader, collectionName, queryEntry, sb);
      }
    }
    else {
      addRemove(classLoader, collectionName, query, sb);
    }
    return sb.toString();
  }

  private void addUpdate(ClassLoader classLoader, String collectionName, Object query, Object update, StringBuilder sb) {
    sb.append("db.");
    sb.append(collectionName);
    sb.append(".update(");
    sb.append(asJSON(classLoader, query));
    sb.append(", ");
    sb.append(asJSON(classLoader, update));
    sb.append(")");
  }

  private void addRemove(ClassLoader classLoader, String collectionName, Object query, StringBuilder sb) {
    sb.append("db.");
    sb.append(collectionName);
    sb.append(".remove(");
    sb.append(asJSON(classLoader, query));
    sb.append(")");
  }

  private String asJSON(ClassLoader classLoader, Object obj) {
    try {
      return module.getSerializer(classLoader).toJSON(obj);
    }
    catch (Exception t) {
      log.error("Could not serialize " + Platform.describe(obj), t);
      // The placeholder keeps text building going when one object cannot be serialized.
      return "<Could not serialize " + Platform.describe(obj) + ">";
    }
  }
}
