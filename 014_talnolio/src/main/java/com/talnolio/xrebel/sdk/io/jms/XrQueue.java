package com.talnolio.xrebel.sdk.io.jms;

/**
 * View of a JMS queue, added to javax.jms.Queue.
 */
public interface XrQueue {
  /**
   * Same name and return type as the getter on javax.jms.Queue.
   */
  String getQueueName();
}
