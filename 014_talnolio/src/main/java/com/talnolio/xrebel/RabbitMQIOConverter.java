/*
 * Converts RabbitMqIoQuery instances into RabbitMQEvent objects, taking the source info from the
 * query's message. The throwable id and sampling info come from the IOQueryConverter base. The
 * dispatcher reaches toRabbitMQEvent through toProtocolObject after matching the query's exact
 * class.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.RabbitMQEvent;

@Singleton
public class RabbitMQIOConverter extends IOQueryConverter {

  public RabbitMQIOConverter() {
    // RabbitMqIoQuery is used without an import, so it lives in this same package.
    super(RabbitMqIoQuery.class);
  }

  /**
   * Expects a RabbitMqIoQuery with a non-null message; the cast and toSourceInfo() throw otherwise.
   */
  public IOEvent toRabbitMQEvent(IOQuery ioQuery, RequestContext context) {
    // Cast once, so that message and the remaining fields are read through one typed variable.
    RabbitMqIoQuery rabbitMqIOQuery = (RabbitMqIoQuery) ioQuery;
    return new RabbitMQEvent(
            rabbitMqIOQuery.queryId,
            rabbitMqIOQuery.timestamp,
            rabbitMqIOQuery.duration,
            rabbitMqIOQuery.message.toSourceInfo(),
            rabbitMqIOQuery.title,
            rabbitMqIOQuery.body,
            getThrowableId(rabbitMqIOQuery.exception, context),
            getSamplingInfo(rabbitMqIOQuery)
    );
  }

  @Override
  public Object toProtocolObject(Object internalObject, RequestContext context) {
    return toRabbitMQEvent((IOQuery) internalObject, context);
  }
}
