/*
 * Converts an XrRedisMessage tree into a RedisIOQuery carrying its creation time, accumulated
 * duration, command tree, stack snapshot, row count and exception.
 */
package com.talnolio.xrebel.redis.sdk;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RedisIOQuery;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.ArrayList;
import java.util.List;

public class RedisQueryBuilder {

  private final RedisRowCounter rowCounter = new RedisRowCounter();

  public IOQuery build(XrRedisMessage redisMessage, StackSnapshot stackSnapshot) {
    return new RedisIOQuery(redisMessage.getCreated(), redisMessage.getDuration(), convertMessage(redisMessage), stackSnapshot,
        "redis.clients.jedis", rowCounter.countRows(redisMessage), redisMessage.getException());
  }

  /**
   * Recurses depth-first through subMessages, keeping their order; messages still waiting in
   * onGoingSubMessages are not included, and response bodies are not copied into the converted
   * tree.
   */
  private RedisIOQuery.Message convertMessage(XrRedisMessage redisMessage) {
    List<XrRedisMessage> msgs = redisMessage.getSubMessages();
    List<RedisIOQuery.Message> resp = new ArrayList<RedisIOQuery.Message>(msgs.size());
    for (XrRedisMessage msg: msgs) {
      resp.add(convertMessage(msg));
    }
    return new RedisIOQuery.Message(redisMessage.getCmd(), redisMessage.getRequestBody(),resp);
  }

}
