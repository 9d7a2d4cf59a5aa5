/*
 * Counts how many data items a recorded Redis command returned. countRows takes one of two paths.
 * For a MULTI whose last sub-message is an EXEC with a list reply, each EXEC reply item is paired
 * with the sub-message at the same position. Otherwise the main command and every sub-message are
 * counted against their own replies. Each count goes through a fixed command table, which decides
 * whether a command counts at all and adds a per-command offset to a recursive item count of the
 * reply.
 */
package com.talnolio.xrebel.redis.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedisRowCounter {

  /**
   * Built once per instance; lookups are exact, case-sensitive matches on the command name.
   */
  private final Map<String, Integer> rowCountCommands = getRowCountCommands();

  public int countRows(XrRedisMessage message) {
    int rows = 0;
    List<XrRedisMessage> subMessages = message.getSubMessages();

    // for a transaction, the EXEC response holds the results of the queued sub-commands in order
    if ("MULTI".equals(message.getCmd()) && isLastSubMessageExec(subMessages)) {

      // Unchecked cast, backed by isLastSubMessageExec having confirmed that this body is a List.
      List<Object> responseItems = (List<Object>) subMessages.get(subMessages.size() - 1).getResponseBody();

      // The loop is bounded by both sizes, so surplus reply items or surplus sub-messages are
      // skipped instead of indexed out of range; the MULTI message's own reply is not counted on
      // this path.
      for (int i = 0; i < responseItems.size() && i < subMessages.size(); i++) {
        XrRedisMessage subMessage = subMessages.get(i);
        rows += countResponseParams(subMessage.getCmd(), responseItems.get(i));
      }
    } else {
      // count for the main command's response
      rows += countResponseParams(message.getCmd(), message.getResponseBody());
      // count for all the sub-commands - (includes MULTI, EXEC, etc)
      for (XrRedisMessage subMessage : subMessages) {
        rows += countResponseParams(subMessage.getCmd(), subMessage.getResponseBody());
      }
    }

    return rows;
  }

  private boolean isLastSubMessageExec(List<XrRedisMessage> subMessages) {
    if (subMessages.isEmpty()) {
      return false;
    }
    XrRedisMessage lastSubMessage = subMessages.get(subMessages.size() - 1);
    return lastSubMessage.getCmd().equals("EXEC") && lastSubMessage.getResponseBody() instanceof List;
  }

  /**
   * A command missing from the table adds nothing, whatever its reply; a listed one adds the
   * reply's item count plus its offset.
   */
  private int countResponseParams(String cmd, Object response) {
    Integer paramCount = rowCountCommands.get(cmd);
    if (paramCount == null) {
      return 0;
    }
    return count(response) + paramCount;
  }

  /**
   * Null counts 0, a List sums its elements recursively, a byte[][] counts its length, and any
   * other value counts 1. Example: ["a", null, ["b", "c"]] gives 1 + 0 + 2 = 3.
   */
  private int count(Object response) {
    if (response == null) {
      return 0;
    }

    if (response instanceof List) {
      List<Object> responseList = (List<Object>) response;
      int rowsCount = 0;
      for (Object rsp : responseList) {
        rowsCount += count(rsp);
      }

      return rowsCount;
    } else if (response instanceof byte[][]) {
      return ((byte[][]) response).length;
    }
    return 1;

  }

  /**
   * An offset of 0 makes the row count equal to the reply's item count.
   */
  private Map<String , Integer> getRowCountCommands(){
    Map<String, Integer> rowCountCommands = new HashMap<String, Integer>();
    rowCountCommands.put("GET", 0);
    rowCountCommands.put("GETSET", 0);
    rowCountCommands.put("MGET", 0);
    rowCountCommands.put("HGET", 0);
    rowCountCommands.put("HMGET", 0);
    rowCountCommands.put("HGETALL", 0);

    rowCountCommands.put("GETBIT", 0);
    rowCountCommands.put("GETRANGE", 0);

    rowCountCommands.put("EXISTS", 0);
    rowCountCommands.put("HEXISTS", 0);

    rowCountCommands.put("KEYS", 0);
    rowCountCommands.put("HKEYS", 0);
    rowCountCommands.put("RANDOMKEY", 0);

    rowCountCommands.put("DECRBY", 0);
    rowCountCommands.put("DECR", 0);
    rowCountCommands.put("INCRBY", 0);
    rowCountCommands.put("INCR", 0);
    rowCountCommands.put("HINCRBY", 0);
    rowCountCommands.put("ZINCRBY", 0);
    rowCountCommands.put("INCRBYFLOAT", 0);
    rowCountCommands.put("HINCRBYFLOAT", 0);

    rowCountCommands.put("LRANGE", 0);
    rowCountCommands.put("ZRANGE", 0);
    rowCountCommands.put("ZREVRANGE", 0);
    rowCountCommands.put("ZRANGEBYSCORE", 0);
    rowCountCommands.put("ZREVRANGEBYSCORE", 0);
    rowCountCommands.put("ZREMRANGEBYRANK", 0);
    rowCountCommands.put("ZREMRANGEBYSCORE", 0);
    rowCountCommands.put("ZRANGEBYLEX", 0);
    rowCountCommands.put("ZREMRANGEBYLEX", 0);

    rowCountCommands.put("SETRANGE", 0);
    rowCountCommands.put("GETRANGE", 0);
    rowCountCommands.put("LINDEX", 0);

    rowCountCommands.put("SMEMBERS", 0);
    rowCountCommands.put("SISMEMBER", 0);
    rowCountCommands.put("SRANDMEMBER", 0);
    rowCountCommands.put("ZRANK", 0);
    rowCountCommands.put("ZREVRANK", 0);
    rowCountCommands.put("ZREMRANGEBYRANK", 0);
    rowCountCommands.put("SORT", 0);

    // scan commands
    rowCountCommands.put("SCAN", -1);
    // The -1 offset of each scan command discounts the cursor at the head of its reply: [cursor,
    // [k1, k2]] counts 1 + 2 = 3, giving 2 rows.
    rowCountCommands.put("HSCAN", -1);
    rowCountCommands.put("SSCAN", -1);
    rowCountCommands.put("ZSCAN", -1);

    return rowCountCommands;
  }

}
