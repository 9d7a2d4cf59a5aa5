package com.talnolio.xrebel.sdk.rabbitmq;

import java.util.Date;
import java.util.Map;

/**
 * View of a message's basic properties, added to the client's AMQP.BasicProperties and to Spring's
 * MessageProperties.
 */
public interface XrBasicProperties {
	String getContentType();
	String getContentEncoding();
	Map<String, Object> getHeaders();
	/**
	 * Boxed types, so an unset value can be null.
	 */
	Integer getDeliveryMode();
	Integer getPriority();
	String getReplyTo();
	String getMessageId();
	Date getTimestamp();
	String getUserId();
	String getAppId();
}
