/*
 * Converts a recorded MongoDB query into a MongoDBIOQueryData protocol object. The constructor
 * gives the superclass MongoDBIOQuery.class, and createProtocolObject casts its source to that
 * type. It copies the query's fields and adds the request key. It resolves the line numbers and
 * the exception id through superclass helpers that use the collector context.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.MongoDBIOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@Singleton
public class MongoDBIOQueryConverter extends AbstractIOQueryConverter {
  public MongoDBIOQueryConverter() {
    // Registers the query class this converter accepts; the cast in createProtocolObject relies on
    // it.
    super(MongoDBIOQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery source, String requestKey, CollectorContext collectorContext) {
    // Any other IOQuery type passed here would fail with a ClassCastException.
    MongoDBIOQuery query = (MongoDBIOQuery) source;
    // The argument order must match the MongoDBIOQueryData constructor; round trips and batch size
    // are passed through as collected.
    return new MongoDBIOQueryData(
        query.queryId.toString(),
        query.timestamp,
        query.duration,
        query.rawQuery,
        query.processedQuery,
        AbstractIOQueryConverter.getLineNumbers(source, collectorContext),
        query.driverName,
        requestKey,
        query.numRowsProcessed,
        query.collection,
        query.batchSize,
        query.roundtrips,
        AbstractIOQueryConverter.findExceptionIdString(query.exception, collectorContext)
    );
  }
}
