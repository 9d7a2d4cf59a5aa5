/*
 * Exposes the exchange, routing key and consumer tag a message was received with.
 */
package com.talnolio.xrebel.sdk.rabbitmq;

public interface XrSpringRabbitRouting {
	String getReceivedExchange();

	String getReceivedRoutingKey();

	String getConsumerTag();
}
