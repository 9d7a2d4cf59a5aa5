/*
 * Request data for a consumed RabbitMQ message, built from the listener class, queue names,
 * envelope, properties and raw body. toSourceInfo reuses RabbitMessage to format the details,
 * while getSummary produces the short event summary.
 */
package com.talnolio.xrebel;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xhub.protocol.summaries.RabbitMqSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;

public class RabbitMqRequestData extends RequestData {

  public final Class<?> sourceClass;
  public final String queueName;
  /**
   * queueName feeds the summary, while consumerQueue is what the source info reports as the queue.
   */
  public final String consumerQueue;
  public final XrEnvelope envelope;
  public final XrBasicProperties basicProperties;
  public final byte[] body;

  public RabbitMqRequestData(Class<?> sourceClass, String queueName, String consumerQueue, XrEnvelope envelope, XrBasicProperties basicProperties, byte[] body) {
    this.sourceClass = sourceClass;
    this.queueName = queueName;
    this.consumerQueue = consumerQueue;
    this.envelope = envelope;
    this.basicProperties = basicProperties;
    this.body = body;
  }

  @Override
  public SourceInfo toSourceInfo() {
    // Envelope must be non-null here, because its exchange and routing key are read directly.
    return new RabbitMessage(envelope.getExchange(), envelope.getRoutingKey(), sourceClass, consumerQueue, basicProperties, body).toSourceInfo();
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    // sourceClass must be non-null here, because its name is read without a check.
    return new RabbitMqSummary(sourceClass.getName(), queueName, envelope.getExchange(), mapping);
  }
}
