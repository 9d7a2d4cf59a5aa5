/*
 * Tracks Redis commands on each connection from send, through an optional flush, to read, and
 * hands each finished command to the IO collector as a query. The first send on a connection with
 * no open entry starts a top-level message. Further sends before that message is read become its
 * pending sub-messages. Reads answer pending sub-messages first and finish the top-level message
 * once none remain, while any exception ends and reports the message at once. The constructor
 * stores itself in a static field so callers outside injection can reach it.
 */
package com.talnolio.xrebel.sdk.io.redis;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Singleton
public class RedisCollector {

  private static final Logger log = LoggerFactory.getLogger("Redis");

  private static RedisCollector INSTANCE;

  private IOCollector underlying;

  /**
   * Weak keys let a dropped connection's entry be garbage-collected. The synchronized wrapper
   * serializes access to the map from several threads.
   */
  private Map<Object, XrRedisMessage> ongoingRequests = Collections.synchronizedMap(new WeakHashMap<Object, XrRedisMessage>());

  private RedisQueryBuilder queryBuilder = new RedisQueryBuilder();

  @Inject
  public RedisCollector(IOCollector underlying) {
    this.underlying = underlying;
    INSTANCE = this;
  }

  public static RedisCollector getInstance() {
    return INSTANCE;
  }

  public void registerSend(Object connection, String cmd, TimeMeasurement started, Exception ex, byte[]... bytes) {
    // Null arguments become an empty array so the query builder can still iterate over them.
    bytes = bytes != null ? bytes : new byte[0][0];
    XrRedisMessage xrRedisMessage = ongoingRequests.get(connection);
    if (xrRedisMessage == null) {
      xrRedisMessage = new XrRedisMessage(cmd, ex, bytes);
      ongoingRequests.put(connection, xrRedisMessage);
    } else {
      xrRedisMessage.getOnGoingSubMessages().add(new XrRedisMessage(cmd, ex, bytes));
    }

    // Time is added to the top-level message even when this send only queues a sub-message.
    xrRedisMessage.incrementDuration(started.durationInNanos);
    if (ex != null) {
      xrRedisMessage.setException(ex);
      forceMessageEnd(xrRedisMessage, connection);
    }
  }

  public void registerFlush(Object connection, TimeMeasurement started, Exception ex) {
    XrRedisMessage xrRedisMessage = ongoingRequests.get(connection);
    if (xrRedisMessage == null) {
      log.info("Ongoing request not found for: " + connection);
      return;
    }

    xrRedisMessage.incrementDuration(started.durationInNanos);
    if (ex != null) {
      xrRedisMessage.setException(ex);
      forceMessageEnd(xrRedisMessage, connection);
    }
  }

  /**
   * Replies take pending sub-messages from the end of the list. After sends A, B and C, the first
   * read fills C, the second fills B (subMessages is then [C, B]), and the third finishes and
   * reports A.
   */
  public void registerRead(Object connection, Object responseBody, TimeMeasurement started, Exception ex) {
    XrRedisMessage xrRedisMessage = ongoingRequests.get(connection);
    if (xrRedisMessage == null) {
      log.info("Ongoing request not found for: " + connection);
      return;
    }

    xrRedisMessage.incrementDuration(started.durationInNanos);
    if (ex != null) {
      xrRedisMessage.setException(ex);
      forceMessageEnd(xrRedisMessage, connection);
      return;
    }

    if (xrRedisMessage.getOnGoingSubMessages().isEmpty()) {
      xrRedisMessage.setResponseBody(responseBody);
      ongoingRequests.remove(connection);
      report(xrRedisMessage);
    } else {
      XrRedisMessage subMessage = xrRedisMessage.getOnGoingSubMessages().remove(xrRedisMessage.getOnGoingSubMessages().size() - 1);
      subMessage.setResponseBody(responseBody);
      xrRedisMessage.getSubMessages().add(subMessage);
    }

  }

  /**
   * Nothing is built or recorded while the underlying collector is inactive.
   */
  protected void report(XrRedisMessage xrRedisMessage) {
    if (underlying.isActive()) {
      underlying.add(queryBuilder.build(xrRedisMessage, underlying.stackProvider().getStackTrace()));
    }
  }

  /**
   * Pending sub-messages are moved over without a response, so the report still lists them.
   */
  private void forceMessageEnd(XrRedisMessage xrRedisMessage, Object connection) {
    ongoingRequests.remove(connection);
    xrRedisMessage.getSubMessages().addAll(xrRedisMessage.getOnGoingSubMessages());
    report(xrRedisMessage);
  }
}
