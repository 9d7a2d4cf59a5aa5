/*
 * Holds one recorded Redis command: its name, its raw argument arrays, its response or exception,
 * its creation time and its total time spent. Commands sent on the same connection while this one
 * awaits a reply are kept in two lists. onGoingSubMessages holds those still waiting for a reply,
 * and subMessages holds those that got one or were closed when the message ended early. Both lists
 * are returned directly, so callers change them in place.
 */
package com.talnolio.xrebel.sdk.io.redis;

import java.util.ArrayList;
import java.util.List;

public class XrRedisMessage {
  private String cmd;
  /**
   * Wall-clock milliseconds, passed on as the query's start time. createdNs is a nanoTime reading
   * and can only be compared with other nanoTime values.
   */
  private long created;
  private long createdNs;
  private byte[][] requestBody;

  private Object responseBody;
  private Exception exception;
  private long duration = 0;
  private List<XrRedisMessage> onGoingSubMessages = new ArrayList<XrRedisMessage>(2);
  private List<XrRedisMessage> subMessages = new ArrayList<XrRedisMessage>(2);

  public XrRedisMessage() {
    this.created = System.currentTimeMillis();
    this.createdNs = System.nanoTime();
  }

  public XrRedisMessage(String cmd, byte[][] args) {
    this();
    this.cmd = cmd;
    this.requestBody = args;
  }

  public XrRedisMessage(String cmd, Exception ex, byte[][] args) {
    this(cmd, args);
    this.exception = ex;
  }

  public String getCmd() {
    return cmd;
  }

  public long getCreated() {
    return created;
  }

  public long getCreatedNs() {
    return createdNs;
  }

  public byte[][] getRequestBody() {
    return requestBody;
  }

  public void setRequestBody(byte[][] requestBody) {
    this.requestBody = requestBody;
  }

  public Object getResponseBody() {
    return responseBody;
  }

  public void setResponseBody(Object responseBody) {
    this.responseBody = responseBody;
  }

  public List<XrRedisMessage> getSubMessages() {
    return subMessages;
  }

  public List<XrRedisMessage> getOnGoingSubMessages() {
    return onGoingSubMessages;
  }

  public long getDuration() {
    return duration;
  }

  /**
   * Adds rather than sets, so the time spent in the send, flush and read phases sums into one
   * total.
   */
  public void incrementDuration(long duration) {
    this.duration += duration;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }
}
