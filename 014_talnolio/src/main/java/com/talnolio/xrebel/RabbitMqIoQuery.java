/*
 * An IOQuery event of type rabbitmq for one published message, with its summary, highlighted
 * summary and source type all taken from the wrapped RabbitMessage.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

public class RabbitMqIoQuery extends IOQuery {

  public final RabbitMessage message;

  public RabbitMqIoQuery(long startTime, long endTime, StackSnapshot stack, Exception exception, RabbitMessage message) {
    super(IOEvent.EventType.rabbitmq, startTime, endTime, message.getSummary(), message.getMarkedSummary(), stack, message.getSourceType());
    this.message = message;
    // The exception is stored after the super call and may be null when the publish succeeded.
    this.exception = exception;
  }

  /**
   * Hashing and equality use only the inherited body field, so two queries of the same class with
   * equal bodies compare equal regardless of message or timing.
   */
  @Override
  public int hashCode() {
    return (body != null ? body.hashCode() : 0);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IOQuery that = (IOQuery) o;

    return body != null ? body.equals(that.body) : that.body == null;
  }
}
