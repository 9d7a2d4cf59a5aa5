/*
 * Exposes the raw body bytes of a message and its XrBasicProperties.
 */
package com.talnolio.xrebel.sdk.rabbitmq;

public interface XrSpringRabbitMessage {
	byte[] getBody();
	XrBasicProperties __xr__getProperties();
}
