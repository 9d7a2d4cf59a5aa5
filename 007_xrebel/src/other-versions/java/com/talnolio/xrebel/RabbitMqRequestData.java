/*
 * Describes one RabbitMQ message delivery for request tracking: target class, queue, method name,
 * envelope, properties and raw body.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;

public class RabbitMqRequestData extends RequestData {
    public final Class<?> targetClass;
    public final String queueName;

    public final String methodName;
    public final XrEnvelope envelope;
    public final XrBasicProperties properties;
    public final byte[] body;

    public RabbitMqRequestData(Class<?> targetClass, String queueName, String methodName, XrEnvelope envelope, XrBasicProperties properties, byte[] body) {
        this.targetClass = targetClass;
        this.queueName = queueName;
        this.methodName = methodName;
        this.envelope = envelope;
        this.properties = properties;
        this.body = body;
    }

    @Override
    public SourceInfo toSourceInfo() {
        // Builds the source info by passing the envelope's exchange and routing key with the other
        // fields to RabbitMQPublishInfo and returning its message info; envelope must not be null
        // here.
        return new RabbitMQPublishInfo(envelope.getExchange(), envelope.getRoutingKey(), targetClass, methodName, properties, body).getMessageInfo();
    }
}
