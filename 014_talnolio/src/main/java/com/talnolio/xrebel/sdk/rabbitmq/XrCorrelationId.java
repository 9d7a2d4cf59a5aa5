/*
 * Exposes the correlation id of a message as a string.
 */
package com.talnolio.xrebel.sdk.rabbitmq;

public interface XrCorrelationId {
	String getCorrelationId();
}
