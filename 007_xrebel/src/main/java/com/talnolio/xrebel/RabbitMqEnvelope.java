/*
 * Holds a message's exchange and routing key, fixed at construction, and returns them through the
 * XrEnvelope getters.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;

public class RabbitMqEnvelope implements XrEnvelope {
    private final String exchange;
    private final String routingKey;

    public RabbitMqEnvelope(String exchange, String routingKey) {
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
