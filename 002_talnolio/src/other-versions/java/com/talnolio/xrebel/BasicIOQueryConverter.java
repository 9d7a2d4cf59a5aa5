/*
 * Converts a BasicIOQuery into a plain IOQueryData by copying its common fields. The query id is
 * sent as a string, and the exception id and line numbers are resolved through
 * AbstractIOQueryConverter helpers against the collector context.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.BasicIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@Singleton
public class BasicIOQueryConverter extends AbstractIOQueryConverter {
  /**
   * Passes the handled query class to the base converter.
   */
  public BasicIOQueryConverter() {
    super(BasicIOQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery ioQuery, String stackNodeId, CollectorContext context) {
    return new IOQueryData(
        ioQuery.queryId.toString(),
        ioQuery.type,
        ioQuery.timestamp,
        ioQuery.duration,
        ioQuery.rawQuery,
        ioQuery.processedQuery,
        ioQuery.driverName,
        stackNodeId,
        findExceptionIdString(ioQuery.exception, context),
        getLineNumbers(ioQuery, context)
    );
  }
}
