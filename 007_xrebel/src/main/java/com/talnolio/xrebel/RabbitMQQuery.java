/*
 * Records one timed RabbitMQ message as an IO query of type rabbitmq. Its raw and marked
 * descriptions and its driver name come from the publish info it keeps.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;

public class RabbitMQQuery extends IOQuery {

  public final RabbitMQPublishInfo publishInfo;

  public RabbitMQQuery(long timestamp, long duration, StackTraceBuilder stacktrace, Exception exceptionDetails, RabbitMQPublishInfo publishInfo) {
    super(
        IOQueryData.QueryType.rabbitmq,
        timestamp,
        duration,
        publishInfo.describe(),
        publishInfo.describeMarked(),
        stacktrace,
        publishInfo.getDriverName());
    this.publishInfo = publishInfo;
    // The exception may be null and is stored in the inherited field.
    this.exception = exceptionDetails;
  }
}
