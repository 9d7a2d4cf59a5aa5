/*
 * Builds a DynamoDBIOQuery from an intercepted HTTP request, filling in the HTTP details, timing
 * and invocation id, and registers it by id so a later exception can be bound to it.
 */
package com.talnolio.xrebel.dynamodb.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.http.HttpQueryBuilder;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;

@Singleton
public class DynamoDBIOQueryBuilder {

  public IOQuery build(XrIoHttpRequest request, StackSnapshot callStack) {
    String action = request.__xr__requestHeader(DynamoDBHeader.ResponseHeader.getValue());
    // No X-Amz-Target header means no query, and the handler then adds nothing.
    if (action == null) return null;

    HttpQueryBuilder httpBuilder = new HttpQueryBuilder();
    HttpIOQuery httpQuery = httpBuilder.initIOQuery(request, callStack);
    httpBuilder.updateRequestInfo(httpQuery, request);
    httpBuilder.updateIOQuery(httpQuery, request);
    TimeMeasurement time = request.__xr__getTime();
    String uuid = request.__xr__requestHeader(DynamoDBHeader.RequestHeader.getValue());

    DynamoDBIOQuery query = new DynamoDBIOQuery(time.startTimeInMillis, time.durationInNanos, httpQuery, callStack, uuid, null);
    // The binder holds it only weakly, so the entry lasts only as long as the query is referenced
    // elsewhere.
    DynamoDBExceptionBinder.addToDynamoDBQueryMap(uuid, query);
    return query;
  }
}
