package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;

/**
 * Describes one consumed RabbitMQ message. The envelope must not be null, since toSourceInfo reads
 * it.
 */
public class RabbitRequestData extends RequestData {

  /**
   * The consumer class that received the message.
   */
  public final Class<?> consumerClass;

  /**
   * The AMQP "consumer_tag" field
   */
  public final String consumerTag;

  /**
   * The consumer method that received the message.
   */
  public final String methodName;

  /**
   * RabbitMQ-specific envelope.
   */
  public final XrEnvelope envelope;

  /**
   * Properties (headers, content type etc) the message was sent with.
   */
  public final XrBasicProperties properties;

  /**
   * The body of the message.
   */
  public final byte[] body;

  public RabbitRequestData(Class<?> consumerClass, String consumerTag, String methodName, XrEnvelope envelope, XrBasicProperties properties, byte[] body) {
    this.consumerClass = consumerClass;
    this.consumerTag = consumerTag;
    this.methodName = methodName;
    this.envelope = envelope;
    this.properties = properties;
    this.body = body;
  }


  @Override
  public SourceInfo toSourceInfo() {
    RabbitMessageInfo messageInfo = new RabbitMessageInfo(envelope.getExchange(), envelope.getRoutingKey(), consumerClass, methodName, properties, body);
    return messageInfo.toSourceInfo();
  }
}
