/*
 * Classifies driver method names into protocol types through a static name-to-type table filled
 * once at class load; any name not in the table is treated as COMMAND.
 */
package com.talnolio.xrebel.mongodb3.sdk;

import com.talnolio.xrebel.EnumMapFactory;
import com.talnolio.xrebel.SetFactory;

import java.util.HashSet;
import java.util.Map;

/**
 * Maps low level driver method names to high level types of database operation.
 */
public class MethodTypeLookup {

  private static final Map<String, XrProtocolType> methodLookup = EnumMapFactory.newMap();

  static {
    registerMethods(XrProtocolType.QUERY, SetFactory.newHashSet(new String[]{"find", "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate"}));
    registerMethods(XrProtocolType.INSERT, SetFactory.newHashSet(new String[]{"bulkWrite", "insertOne", "insertMany"}));
    registerMethods(XrProtocolType.DELETE, SetFactory.newHashSet(new String[]{"deleteOne", "deleteMany"}));
    registerMethods(XrProtocolType.UPDATE, SetFactory.newHashSet(new String[]{"replaceOne", "updateOne", "updateMany"}));
    registerMethods(XrProtocolType.COMMAND, SetFactory.newHashSet(new String[]{"updateCommand", "executeProtocol", "executeProtocolAsync", "count", "distinct", "drop", "createIndex", "createIndexes", "listIndexes", "dropIndex"}));
  }

  /**
   * For example "insertMany" yields INSERT, while "aggregate", absent from the table, falls back
   * to COMMAND.
   */
  public static XrProtocolType forMethod(String string) {
    if (!methodLookup.containsKey(string)) {
      return XrProtocolType.COMMAND;
    }
    return methodLookup.get(string);
  }

  /**
   * Each name maps to one type; a name placed in two sets would keep the type registered last,
   * because put overwrites.
   */
  private static void registerMethods(XrProtocolType wt, HashSet<String> ms) {
    for (String m : ms) {
      methodLookup.put(m, wt);
    }
  }

}
