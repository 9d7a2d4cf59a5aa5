/*
 * Converts a DBIOQuery into DBIOQueryData for the protocol. It copies the id as a string, the
 * type, timing, raw and processed text, driver name and processed row count, and resolves line
 * numbers and the exception id through the collector context.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.DBIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.DBIOQueryData;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@com.talnolio.xrebel.bundled.com.google.inject.Singleton
public class DBIOQueryConverter extends AbstractIOQueryConverter
{
  public DBIOQueryConverter()
  {
    super(DBIOQuery.class);
  }
  
  @Override
  public IOQueryData createProtocolObject(IOQuery q, String collectorId, CollectorContext collectorContext)
  {
    // Precondition: q must be a DBIOQuery, otherwise the cast throws ClassCastException.
    return new DBIOQueryData(q.queryId.toString(), q.type, q.timestamp, q.duration, q.rawQuery, q.processedQuery, 
      AbstractIOQueryConverter.getLineNumbers(q, collectorContext), q.driverName, collectorId, ((DBIOQuery)q).numRowsProcessed, AbstractIOQueryConverter.findExceptionIdString(q.exception, collectorContext));
  }
}
