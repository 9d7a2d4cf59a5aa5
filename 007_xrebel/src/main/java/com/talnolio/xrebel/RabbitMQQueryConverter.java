/*
 * Converts RabbitMQQuery objects into RabbitMQEvent protocol objects. The class passed to super
 * ties this converter to RabbitMQQuery, which is why the cast below holds.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.RabbitMQEvent;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@Singleton
public class RabbitMQQueryConverter extends AbstractIOQueryConverter {
  public RabbitMQQueryConverter() {
    super(RabbitMQQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery abstractQuery, String driverId, CollectorContext ctx) {
    RabbitMQQuery query = (RabbitMQQuery) abstractQuery;
    // Copies id, type, timing and both descriptions from the query and adds the publish info's
    // message data. Line numbers and the exception id are resolved through the collector context.
    return new RabbitMQEvent(
        query.queryId.toString(), query.type, query.timestamp, query.duration,
        query.publishInfo.getMessageInfo(),
        query.rawQuery, query.processedQuery, getLineNumbers(query, ctx), query.driverName,
        driverId, findExceptionIdString(query.exception, ctx)
    );
  }

}
