package com.talnolio.xrebel.sdk.io.jms;

import java.util.Enumeration;

/**
 * View of a JMS message, added to javax.jms.Message, with the getters the JMS data builder reads.
 */
public interface XrJmsMessage {
  int getJMSDeliveryMode();

  long getJMSExpiration();

  int getJMSPriority();

  String getJMSMessageID();

  long getJMSTimestamp();

  String getJMSCorrelationID();

  String getJMSType();

  boolean getJMSRedelivered();

  /**
   * A raw Enumeration, as on javax.jms.Message, so each element needs a cast to String.
   */
  Enumeration getPropertyNames();

  String getStringProperty(String name);
}
