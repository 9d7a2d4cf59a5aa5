/*
 * Summarizes a RabbitMQ delivery by consumer class, consumer method and exchange. Its aggregation
 * is a method aggregation wrapped together with the exchange.
 */
package com.talnolio.xhub.protocol.summaries;

import com.talnolio.xhub.protocol.aggregation.Aggregation;
import com.talnolio.xhub.protocol.aggregation.MessageAggregation;
import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.xrprotocol.EventType;

public class RabbitMqSummary extends EventSummary {
  public final String consumerClass;
  public final String consumerMethod;
  public final String exchange;

  public RabbitMqSummary(String consumerClass, String consumerMethod, String exchange) {
    this(consumerClass, consumerMethod, exchange, null);
  }

  public RabbitMqSummary(String consumerClass, String consumerMethod, String exchange, EventMapping mapping) {
    super(EventType.rabbitmq, mapping);
    this.consumerClass = consumerClass;
    this.consumerMethod = consumerMethod;
    this.exchange = exchange;
  }

  private RabbitMqSummary() {
    super(null);
    this.consumerClass = null;
    this.consumerMethod = null;
    this.exchange = null;
  }

  @Override
  public Aggregation toAggregation() {
    // Unlike JmsSummary, the method name comes from the event rather than being fixed. A lambda
    // consumer such as "C$$Lambda$5/77" becomes "C$λ", and the interface class is null either way.
    return new MessageAggregation(LambdaAggregator.makeMethodAggregation(consumerClass, consumerMethod, null), exchange);
  }
}
