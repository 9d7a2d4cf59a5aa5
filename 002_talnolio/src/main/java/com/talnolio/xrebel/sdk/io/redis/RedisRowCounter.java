/*
 * Estimates how many rows a recorded Redis call returned by counting elements in the response
 * bodies of commands listed in a fixed table. Commands not in the table are ignored. For a MULTI
 * whose response is a list, each reply element is paired with a sub-message after the sub-message
 * list is reversed. Otherwise the top message and each sub-message are counted from their own
 * response bodies. The table value is an offset added to each element count.
 */
package com.talnolio.xrebel.sdk.io.redis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedisRowCounter {

  /**
   * Built once per counter. It maps an exact, case-sensitive command name to the offset added to
   * that command's counted elements.
   */
  private final Map<String, Integer> rowCountCommands = getRowCountCommands();

  public int countRows(XrRedisMessage xrRedisMessage) {
    int count = 0;
    if ("MULTI".equals(xrRedisMessage.getCmd()) && xrRedisMessage.getResponseBody() instanceof List) {
      List dispatchedList = (List)xrRedisMessage.getResponseBody();
      // RedisCollector's registerRead appends sub-messages in the reverse of send order, so a
      // reversed copy puts them back in send order to line up with the list of replies.
      List trimmedList = new ArrayList(xrRedisMessage.getSubMessages());
      Collections.reverse(trimmedList);
      // The loop stops at the shorter list, so extra replies or extra sub-messages add nothing.
      for (int i = 0; i < dispatchedList.size() && i < trimmedList.size(); i++) {
        count += countResponseParams(((XrRedisMessage)trimmedList.get(i)).getCmd(), dispatchedList.get(i));
      }
    } else {
      count += countResponseParams(xrRedisMessage.getCmd(), xrRedisMessage.getResponseBody());
      for (XrRedisMessage message : xrRedisMessage.getSubMessages()) {
        count += countResponseParams(message.getCmd(), message.getResponseBody());
      }
    }
    return count;
  }

  private int countResponseParams(String cmd, Object responseBody) {
    Integer rowCount = rowCountCommands.get(cmd);
    // A command missing from the table counts zero, however large its response is.
    if (rowCount == null) {
      return 0;
    }

    return count(responseBody) + rowCount;
  }

  /**
   * Counts recursively: null is 0, a List sums its elements, a byte[][] counts its arrays, and any
   * other object counts 1. For example, a list holding two byte arrays, null and a Long counts 1 +
   * 1 + 0 + 1 = 3.
   */
  private int count(Object responseBody) {
    if (responseBody == null) {
      return 0;
    }

    if (responseBody instanceof List) {
      int count = 0;
      List list = (List)responseBody;
      for (Object o : list) {
        count += count(o);
      }
      return count;
    }

    if (responseBody instanceof byte[][]) {
      return ((byte[][])responseBody).length;
    }

    return 1;
  }

  /**
   * An offset of 0 leaves the element count as it is. The SCAN family's -1 makes a body that
   * counts 4 report 3.
   */
  private Map<String, Integer> getRowCountCommands() {
    Map<String, Integer> rowMap = new HashMap<String, Integer>();
    rowMap.put("GET", 0);
    rowMap.put("GETSET", 0);
    rowMap.put("MGET", 0);
    rowMap.put("HGET", 0);
    rowMap.put("HMGET", 0);
    rowMap.put("HGETALL", 0);
    rowMap.put("GETBIT", 0);
    rowMap.put("GETRANGE", 0);
    rowMap.put("EXISTS", 0);
    rowMap.put("HEXISTS", 0);
    rowMap.put("KEYS", 0);
    rowMap.put("HKEYS", 0);
    rowMap.put("RANDOMKEY", 0);
    rowMap.put("DECRBY", 0);
    rowMap.put("DECR", 0);
    rowMap.put("INCRBY", 0);
    rowMap.put("INCR", 0);
    rowMap.put("HINCRBY", 0);
    rowMap.put("ZINCRBY", 0);
    rowMap.put("INCRBYFLOAT", 0);
    rowMap.put("HINCRBYFLOAT", 0);
    rowMap.put("LRANGE", 0);
    rowMap.put("ZRANGE", 0);
    rowMap.put("ZREVRANGE", 0);
    rowMap.put("ZRANGEBYSCORE", 0);
    rowMap.put("ZREVRANGEBYSCORE", 0);
    rowMap.put("ZREMRANGEBYRANK", 0);
    rowMap.put("ZREMRANGEBYSCORE", 0);
    rowMap.put("ZRANGEBYLEX", 0);
    rowMap.put("ZREMRANGEBYLEX", 0);
    rowMap.put("SETRANGE", 0);
    rowMap.put("GETRANGE", 0);
    rowMap.put("LINDEX", 0);
    rowMap.put("SMEMBERS", 0);
    rowMap.put("SISMEMBER", 0);
    rowMap.put("SRANDMEMBER", 0);
    rowMap.put("ZRANK", 0);
    rowMap.put("ZREVRANK", 0);
    rowMap.put("ZREMRANGEBYRANK", 0);
    rowMap.put("SORT", 0);
    rowMap.put("SCAN", -1);
    rowMap.put("HSCAN", -1);
    rowMap.put("SSCAN", -1);
    rowMap.put("ZSCAN", -1);
    return rowMap;
  }
}
