package com.talnolio.xrebel.sdk.io.jms;

/**
 * View of a JMS topic, added to javax.jms.Topic.
 */
public interface XrTopic {
  /**
   * Same name and return type as the getter on javax.jms.Topic.
   */
  String getTopicName();
}
