/*
 * Immutable XrEnvelope holding an exchange name and a routing key exactly as given, with no checks
 * on either value.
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

  public String getExchange() {
    return exchange;
  }

  public String getRoutingKey() {
    return routingKey;
  }

}
