/*
 * Holds what was read from a JMS message delivered to a listener, as request data, and converts it
 * to a JmsInfo source description; its values are built by JmsDataBuilder.buildRequest.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.JmsInfo;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;

import java.util.List;

public class JmsRequest extends RequestData {
  /**
   * Name of the listener class that received the message, not of the message class.
   */
  public final String className;
  public final String messageClass;
  public final String destination;
  public final List<Pair> headers;
  public final List<Pair> properties;
  public final String messageType;
  public final String textBody;
  public final List<Pair> mapEntries;

  public JmsRequest(String className, String messageClass, String messageType, String destination, List<Pair> headers, List<Pair> properties, String textBody, List<Pair> mapEntries) {
    this.className = className;
    this.messageClass = messageClass;
    this.destination = destination;
    this.headers = headers;
    this.properties = properties;
    this.messageType = messageType;
    this.textBody = textBody;
    this.mapEntries = mapEntries;
  }

  @Override
  public SourceInfo toSourceInfo() {
    // Unlike the JmsInfo made for a sent message in JmsQuery, this one starts with the listener
    // class name.
    return new JmsInfo(className, messageClass, messageType, destination, headers, properties, textBody, mapEntries);
  }
}
