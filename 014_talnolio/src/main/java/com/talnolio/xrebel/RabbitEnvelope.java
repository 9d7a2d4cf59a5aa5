/*
 * Immutable holder for a message's exchange and routing key, exposed through the XrEnvelope
 * interface so code that reads envelopes can also read values built here.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;

public class RabbitEnvelope implements XrEnvelope {

  private final String exchange;
  private final String routingKey;

  public RabbitEnvelope(String exchange, String routingKey) {
    this.exchange = exchange;
    this.routingKey = routingKey;
  }

  @Override
  public String getExchange() {
    return exchange;
  }

  @Override
  public String getRoutingKey() {
    return routingKey;
  }
}
