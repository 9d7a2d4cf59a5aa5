package com.talnolio.xrebel.redis.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/*
 * This code works fine in non-pipelining cases:
 * 
 * 1) Single command request:
 *    registerSend
 *    [if responses are expected]
 *    registerRead
 *   
 * Trace is completed in the second case when responses are expected and send the registered request.   
 * 
 * 2) Multi-command request:
 *     registerSend   =========> marks the beginning of the main ongoing request
 *     registerSend   =========> adds the command to onGoingSubMessages
 *     registerSend   =========> adds the command to onGoingSubMessages
 *     
 *     registerRead   =========> sets the responseBody of the main request
 *     registerRead   =========> moves the oldest of onGoingSubMessages into subMessages and sets its responseBody
 *     registerRead   =========> moves the last of onGoingSubMessages into subMessages and sets its responseBody
 *     
 *     When the onGoingSubMessages are empty, we know that the trace is completed and send the request. */
@Singleton
public class RedisCollector {

  /**
   * Tracks Redis commands per client object and reports each finished trace as an IOQuery once
   * every expected response has been read.
   */
  private static final Logger log = LoggerFactory.getLogger("Redis");

  /**
   * Weak keys let abandoned clients be collected without leaking pending traces; the map is
   * synchronized because clients may be used from different threads.
   */
  private Map<Object, XrRedisMessage> ongoingRequests = Collections.synchronizedMap(new WeakHashMap<Object, XrRedisMessage>());

  private IOCollector underlying;

  private RedisQueryBuilder queryBuilder = new RedisQueryBuilder();

  @Inject
  public RedisCollector(IOCollector underlying) {
    this.underlying = underlying;
  }

  public void registerSend(Object client, String cmd, TimeMeasurement measurement, Exception exception, byte[]... requestBody) {
    // Varargs can arrive as an explicit null; normalize to an empty body.
    if (requestBody == null)
      requestBody = new byte[0][0];

    XrRedisMessage req = ongoingRequests.get(client);
    if (req == null) {
      req = new XrRedisMessage(cmd, exception, requestBody);
      ongoingRequests.put(client, req); // first-time message
    } else {
      req.getOnGoingSubMessages().add(new XrRedisMessage(cmd, exception, requestBody)); // consequent commands
    }
    // Duration is the sum of all send, flush and read times, not wall-clock time.
    req.incrementDuration(measurement.durationInNanos);
    // end the request early when sending failed
    if (exception != null) {
      // A failed send will get no response, so the trace is reported at once with what has been
      // gathered.
      req.setException(exception);
      forceMessageEnd(req,client);
    }
  }

  public void registerFlush(Object client, TimeMeasurement measurement, Exception exception) {
    XrRedisMessage req = ongoingRequests.get(client);
    if (req == null) {
      log.info("Ongoing request not found for: " + client);
      return;
    }
    req.incrementDuration(measurement.durationInNanos);
    if (exception != null) {
      // end the request early when an exception occurs
      req.setException(exception);
      forceMessageEnd(req,client);
    }
  }

  public void registerRead(Object client, Object response, TimeMeasurement measurement, Exception exception) {
    XrRedisMessage req = ongoingRequests.get(client);
    if (req == null) {
      log.info("Ongoing request not found for: " + client);
      return;
    }
    req.incrementDuration(measurement.durationInNanos);
    if (exception != null) {
      // end the request early when reading failed
      req.setException(exception);
      forceMessageEnd(req,client);
      return;
    }

    // The first response always belongs to the main command, even when sub-commands are queued.
    if (!req.isResponseBodySet()) { // the first response belongs to the main request
      req.setResponseBody(response);

      log.debug("Registering read for command {}, response {}", req.getCmd(), response);

      // A MULTI stays open after its own reply, waiting for the queued commands and EXEC.
      boolean commandOnly = req.getOnGoingSubMessages().isEmpty() && !"MULTI".equals(req.getCmd());
      if (commandOnly) {
        ongoingRequests.remove(client); // not pending, so the trace is completed now
        // send registered req
        register(req);
      }
    } else {
      if (!req.getOnGoingSubMessages().isEmpty()) {
        // Responses arrive in send order, so the oldest queued sub-command receives this one.
        XrRedisMessage subReq = req.getOnGoingSubMessages().remove();
        subReq.setResponseBody(response);
        req.getSubMessages().add(subReq);
        // For MULTI the trace ends only when EXEC's or DISCARD's response arrives with the queue empty.
        if (req.getOnGoingSubMessages().isEmpty() && (!"MULTI".equals(req.getCmd()) || "EXEC".equals(subReq.getCmd()) || "DISCARD".equals(subReq.getCmd()))) {
          ongoingRequests.remove(client); // blocks ended, the trace is completed.
          register(req);
        }
      } else {
        log.error("Read without message to attach response to for {}", req.getCmd());
      }
    }
  }

  protected void register(XrRedisMessage request) {
    if (underlying.isActive()) {
      IOQuery query = queryBuilder.build(request, underlying.stackProvider().getStackSnapshot());
      underlying.add(query);
    }
  }

  /**
   * Unanswered sub-commands are moved into subMessages without responses so they still appear in
   * the report.
   */
  private void forceMessageEnd(XrRedisMessage req, Object client) {
    ongoingRequests.remove(client); // stop the trace
    // gather submessages
    req.getSubMessages().addAll(req.getOnGoingSubMessages());
    // send it
    register(req);
  }

}
