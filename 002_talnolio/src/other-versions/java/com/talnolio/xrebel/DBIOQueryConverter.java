/*
 * Converts a DBIOQuery into DBIOQueryData, copying the shared query fields plus the processed row
 * count and resolving line numbers and the exception id through AbstractIOQueryConverter helpers.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.DBIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.DBIOQueryData;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@Singleton
public class DBIOQueryConverter extends AbstractIOQueryConverter {
  public DBIOQueryConverter() {
    super(DBIOQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery ioQuery, String stackNodeId, CollectorContext context) {
    // The cast requires the input to be a DBIOQuery; anything else fails with ClassCastException.
    return new DBIOQueryData(
        ioQuery.queryId.toString(),
        ioQuery.type,
        ioQuery.timestamp,
        ioQuery.duration,
        ioQuery.rawQuery,
        ioQuery.processedQuery,
        getLineNumbers(ioQuery, context),
        ioQuery.driverName,
        stackNodeId,
        ((DBIOQuery) ioQuery).numRowsProcessed,
        findExceptionIdString(ioQuery.exception, context)
    );
  }
}
