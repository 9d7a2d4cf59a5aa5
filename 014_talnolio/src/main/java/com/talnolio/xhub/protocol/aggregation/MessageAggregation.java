/*
 * Message aggregation that pairs a consumer's method aggregation with an exchange name and is
 * tagged AggregationType.message.
 */
package com.talnolio.xhub.protocol.aggregation;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"type", "consumer", "exchange"})
public class MessageAggregation extends Aggregation {

  // A consumer built through the public constructor carries type method, so it serializes with its
  // own type property inside this object.
  public final MethodAggregation consumer;

  public final String exchange;

  private MessageAggregation() {
    super(null);
    consumer = null;
    exchange = null;
  }

  public MessageAggregation(final MethodAggregation consumer, final String exchange) {
    super(AggregationType.message);
    this.consumer = consumer;
    this.exchange = exchange;
  }

  @Override
  public String toString() {
    // The consumer part embeds MethodAggregation's toString output.
    return "MessageAggregation {" +
      "consumer=" + consumer +
      ", exchange='" + exchange + '\'' +
    '}';
  }
}
