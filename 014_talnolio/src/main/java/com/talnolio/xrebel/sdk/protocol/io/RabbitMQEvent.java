/*
 * Records a RabbitMQ message as an IO event of fixed type rabbitmq, keeping broker details in
 * RabbitMessageInfo and the message body as text.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xrebel.sdk.protocol.source.RabbitMessageInfo;

import java.util.UUID;

public class RabbitMQEvent extends IOEvent {

  public final RabbitMessageInfo rabbitInfo;
  public final String messageBody;

  private RabbitMQEvent() {
    super();
    this.rabbitInfo = null;
    this.messageBody = null;
  }

  public RabbitMQEvent(UUID id,
                       long timestamp,
                       long duration,
                       RabbitMessageInfo rabbitInfo,
                       String title,
                       String messageBody,
                       UUID exceptionId,
                       IOEventSamplingInfo samplingInfo) {
    // The hash is generated from the message body rather than the title, so the body decides it,
    // and no result size is passed.
    super(id, EventType.rabbitmq, title, timestamp, duration, null, exceptionId, IOEvent.generateHash(messageBody), samplingInfo);
    this.messageBody = messageBody;
    this.rabbitInfo = rabbitInfo;
  }

}
