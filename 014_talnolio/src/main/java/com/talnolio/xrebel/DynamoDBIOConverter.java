package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.SimpleIOEvent;

/**
 * A DynamoDB call as a simple event: the HTTP call it was made with gives the title, its request
 * body (the operation sent) the description.
 */
@Singleton
public class DynamoDBIOConverter extends IOQueryConverter {

  public DynamoDBIOConverter() {
    super(DynamoDBIOQuery.class);
  }

  @Override
  public Object toProtocolObject(Object object, RequestContext ctx) {
    DynamoDBIOQuery query = (DynamoDBIOQuery) object;
    // Without an HTTP call, both title and body are null.
    String title = query.httpIOQuery != null ? query.httpIOQuery.title : null;
    String body = query.httpIOQuery != null ? query.httpIOQuery.httpQueryInfo.requestBody : null;
    // String.valueOf turns a missing body into "null", so all body-less queries share one hash.
    return new SimpleIOEvent(query.queryId, query.type, title, body, query.timestamp, query.duration,
        query.numRowsProcessed, getThrowableId(query.exception, ctx), IOEvent.generateHash(String.valueOf(body)),
        getSamplingInfo(query));
  }
}
