/*
 * Holds the fields of a received JMS message as immutable public fields. It turns them into a
 * JmsInfo for source details and a JmsSummary for the event list. The lists are stored as given,
 * without copying.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xhub.protocol.summaries.JmsSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.source.JmsInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

import java.util.List;

public class JmsRequestData extends RequestData {

  public final String className;
  public final String messageClassName;
  public final String destination;
  public final String messageType;
  public final String text;
  public final List<Pair> headers;
  public final List<Pair> properties;
  public final List<Pair> mapEntries;

  public JmsRequestData(String className, String messageClassName, String messageType,
          String destination, List<Pair> headers, List<Pair> properties, String text, List<Pair> mapEntries) {
    this.className = className;
    this.messageClassName = messageClassName;
    this.destination = destination;
    this.headers = headers;
    this.properties = properties;
    this.messageType = messageType;
    this.text = text;
    this.mapEntries = mapEntries;
  }

  @Override
  public SourceInfo toSourceInfo() {
    // className is passed to JmsInfo as well, ahead of the message fields. Each call builds a new
    // JmsInfo from the stored fields.
    return new JmsInfo(className, messageClassName, messageType, destination, headers, properties, text, mapEntries);
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    // The summary carries only the class name and destination, together with the caller's mapping.
    // Headers, properties and bodies are not included.
    return new JmsSummary(className, destination, mapping);
  }
}
