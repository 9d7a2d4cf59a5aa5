/*
 * Converts a DynamoDBIOQuery into the same DBIOQueryData shape used for other database queries. It
 * fills the id as a string, type, timing, raw and processed text, line numbers, driver name, row
 * count and exception id.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.DBIOQuery;
import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.DBIOQueryData;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@com.talnolio.xrebel.bundled.com.google.inject.Singleton
public class DynamoDBIOQueryConverter extends AbstractIOQueryConverter
{
  public DynamoDBIOQueryConverter()
  {
    super(DynamoDBIOQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery q, String collectorId, CollectorContext collectorContext)
  {
    // The row count is read through a cast to DBIOQuery, so q must be an instance of it or the
    // cast throws.
    return new DBIOQueryData(q.queryId.toString(), q.type, q.timestamp, q.duration, q.rawQuery, q.processedQuery,
            getLineNumbers(q, collectorContext), q.driverName, collectorId, ((DBIOQuery) q).numRowsProcessed,
            findExceptionIdString(q.exception, collectorContext));
  }
}
