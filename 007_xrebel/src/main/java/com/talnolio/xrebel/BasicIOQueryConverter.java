/*
 * Converts a BasicIOQuery into the protocol IOQueryData. It copies the query id as a string along
 * with the type, timing, raw and processed text and driver name, and resolves the exception id and
 * line numbers through the collector context with the inherited helpers.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.BasicIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@com.talnolio.xrebel.bundled.com.google.inject.Singleton
public class BasicIOQueryConverter extends AbstractIOQueryConverter
{
  public BasicIOQueryConverter()
  {
    super(BasicIOQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery q, String collectorId, CollectorContext collectorContext)
  {
    return new IOQueryData(q.queryId.toString(), q.type, q.timestamp, q.duration, q.rawQuery, q.processedQuery, q.driverName, collectorId, AbstractIOQueryConverter.findExceptionIdString(q.exception, collectorContext), AbstractIOQueryConverter.getLineNumbers(q, collectorContext));
  }
}
