/*
 * Summarizes a JMS message by listener class and destination. Its aggregation pairs the listener's
 * onMessage method with the destination.
 */
package com.talnolio.xhub.protocol.summaries;

import com.talnolio.xhub.protocol.aggregation.Aggregation;
import com.talnolio.xhub.protocol.aggregation.MessageAggregation;
import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.xrprotocol.EventType;

public class JmsSummary extends EventSummary {
  public final String listenerClass;
  public final String destination;

  public JmsSummary(String listenerClass, String destination) {
    this(listenerClass, destination, null);
  }

  public JmsSummary(String listenerClass, String destination, EventMapping mapping) {
    super(EventType.jms, mapping);
    this.listenerClass = listenerClass;
    this.destination = destination;
  }

  private JmsSummary() {
    super(null);
    this.listenerClass = null;
    this.destination = null;
  }

  @Override
  public Aggregation toAggregation() {
    // The method name is fixed to "onMessage". An anonymous listener such as "Foo$2" is named
    // "Foo$λ", and no interface class is kept.
    return new MessageAggregation(LambdaAggregator.makeMethodAggregation(listenerClass, "onMessage", null), destination);
  }
}
