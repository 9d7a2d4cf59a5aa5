/*
 * Builds a MongoDBIOEvent from a MongoDB3IOQuery, copying its timing, title, body, row count,
 * collection, batch size and round-trip fields. The throwable id and sampling info come from the
 * base converter. It shares the event type with MongoDBIOConverter, so both query classes produce
 * the same protocol shape.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDB3IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.MongoDBIOEvent;

@Singleton
public class MongoDB3IOConverter extends IOQueryConverter {

  public MongoDB3IOConverter() {
    super(MongoDB3IOQuery.class);
  }

  /**
   * The argument order is that of MongoDBIOConverter: batchSize comes before roundtrips.
   * Any change to the MongoDBIOEvent constructor must keep both converters aligned.
   */
  public IOEvent toMongoDB3Event(IOQuery ioQuery, RequestContext context) {
    // A query of any other class fails here with ClassCastException; the dispatcher avoids that by
    // looking up converters by exact query class.
    MongoDB3IOQuery query = (MongoDB3IOQuery) ioQuery;

    return new MongoDBIOEvent(
        query.queryId,
        query.timestamp,
        query.duration,
        query.title,
        query.body,
        query.numRowsProcessed,
        query.collection,
        query.batchSize,
        query.roundtrips,
        getThrowableId(query.exception, context),
        getSamplingInfo(ioQuery)
    );
  }

  @Override
  public Object toProtocolObject(Object internalObject, RequestContext context) {
    return toMongoDB3Event((IOQuery) internalObject, context);
  }
}
