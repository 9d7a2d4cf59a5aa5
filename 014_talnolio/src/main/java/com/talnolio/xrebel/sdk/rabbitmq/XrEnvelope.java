/*
 * Exposes the exchange and routing key of a delivered message.
 */
package com.talnolio.xrebel.sdk.rabbitmq;

public interface XrEnvelope {
	String getExchange();

	String getRoutingKey();
}
