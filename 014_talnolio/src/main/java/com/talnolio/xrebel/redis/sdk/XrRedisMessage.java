package com.talnolio.xrebel.redis.sdk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/*
 * Internal class that represents both the top-level commands received in a given method of the jedis client, 
 * as well as consequent registered reads/sends (aka subMessages)
 * 
 * It eventually "groups" responses in the response body (and subMessages) to capture the real meaning.
 */
public class XrRedisMessage {

  /**
   * A command as sent to Redis, plus any commands queued after it on the same client and their
   * responses.
   */
  private String cmd;

  private long created;
  
  private long createdNs;

  private byte[][] requestBody;

  /**
   * Null is a valid response, so responseBodySet, not a null check, tells whether a reply arrived.
   */
  private Object responseBody;

  private Exception exception;

  private long duration = 0L;

  /**
   * Sub-commands waiting for a response, in send order.
   */
  private Queue<XrRedisMessage> onGoingSubMessages = new ArrayDeque<XrRedisMessage>(2); // the deque based on the implementation can grow
                                                                                        // if needed

  private List<XrRedisMessage> subMessages = new ArrayList<XrRedisMessage>(2); // only for multi and other corner cases

  /**
   * Set only by setResponseBody, even when the body set is null.
   */
  private boolean responseBodySet;

  public XrRedisMessage() {
    created = System.currentTimeMillis();
    createdNs = System.nanoTime();
    responseBodySet = false;
  }

  public XrRedisMessage(String cmd, byte[][] requestBody) {
    this();
    this.cmd = cmd;
    this.requestBody = requestBody;
  }

  public XrRedisMessage(String cmd, Exception e, byte[][] requestBody) {
    this(cmd, requestBody);
    this.exception = e;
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
    this.responseBodySet = true;
  }
  
  public List<XrRedisMessage> getSubMessages() {
    return subMessages;
  }  

  public Queue<XrRedisMessage> getOnGoingSubMessages() {
    return onGoingSubMessages;
  }   

  public long getDuration() {
    return duration;
  }

  public void incrementDuration(long duration) {
    this.duration += duration;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public boolean isResponseBodySet() {
    return responseBodySet;
  }
}
