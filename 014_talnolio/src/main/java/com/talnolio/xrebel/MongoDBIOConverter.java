/*
 * Builds a MongoDBIOEvent from a MongoDBIOQuery, field for field in the same order as
 * MongoDB3IOConverter. The throwable id and sampling info come from the IOQueryConverter base.
 * Registration under MongoDBIOQuery.class means the dispatcher sends only that exact class here.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.MongoDBIOEvent;

@Singleton
public class MongoDBIOConverter extends IOQueryConverter {

  public MongoDBIOConverter() {
    super(MongoDBIOQuery.class);
  }

  /**
   * Passes batchSize before roundtrips, as MongoDB3IOConverter does. Check against the
   * MongoDBIOEvent constructor before changing either converter.
   */
  public IOEvent toMongoDBEvent(IOQuery ioQuery, RequestContext context) {
    // Reading collection, batchSize and roundtrips needs the concrete type; a different query
    // class throws ClassCastException here.
    MongoDBIOQuery query = (MongoDBIOQuery) ioQuery;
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
    return toMongoDBEvent((IOQuery) internalObject, context);
  }
}
