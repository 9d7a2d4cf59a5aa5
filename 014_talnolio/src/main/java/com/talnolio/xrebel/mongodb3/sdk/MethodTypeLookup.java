/*
 * Maps driver method names to a protocol type through a static table that is filled once when the
 * class loads; unknown names are answered with the command type.
 */
package com.talnolio.xrebel.mongodb3.sdk;

import com.talnolio.xrebel.MapFactory;
import com.talnolio.xrebel.StringSets;

import java.util.HashSet;
import java.util.Map;

public class MethodTypeLookup {

  private final static Map<String, XrProtocolType> methodLookup = MapFactory.create();

  static {
    // Queries
    registerMethods(XrProtocolType.QUERY, StringSets.of("find", "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate"));

    // Inserts
    registerMethods(XrProtocolType.INSERT, StringSets.of("bulkWrite", "insertOne", "insertMany"));

    // Deletes
    registerMethods(XrProtocolType.DELETE, StringSets.of("deleteOne", "deleteMany"));

    // Updates
    registerMethods(XrProtocolType.UPDATE, StringSets.of("replaceOne", "updateOne", "updateMany"));

    // Commands
    HashSet<String> commandMethods = StringSets.of(
        "updateCommand", "executeProtocol", "executeProtocolAsync", "count",
        "distinct", "drop", "createIndex", "createIndexes", "listIndexes",
        "dropIndex");
    registerMethods(XrProtocolType.COMMAND, commandMethods);
  }

  /**
   * A name that is not registered above, such as "aggregate", resolves to COMMAND, the same type
   * the explicit command list gets, so callers never receive null.
   */
  public static XrProtocolType forMethod(String method) {
    if (!methodLookup.containsKey(method)) {
      return XrProtocolType.COMMAND;
    }

    return methodLookup.get(method);
  }

  private static void registerMethods(XrProtocolType type, HashSet<String> methods) {
    // Each name maps to one type; registering the same name again would overwrite the earlier
    // type.
    for (String m : methods) {
      methodLookup.put(m, type);
    }
  }
}
