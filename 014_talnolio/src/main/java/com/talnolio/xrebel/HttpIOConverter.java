package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.MutableHttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.io.HttpIOEvent;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.source.HttpQueryInfo;

/**
 * Converts an outgoing HTTP call into its protocol event; an outgoing call has no context path of
 * its own.
 */
@Singleton
public class HttpIOConverter extends IOQueryConverter {

  public HttpIOConverter() {
    super(HttpIOQuery.class);
  }

  public IOEvent toHttpEvent(IOQuery ioQuery, RequestContext context) {
    // Any other IOQuery subclass fails here with ClassCastException.
    HttpIOQuery httpIOQuery = (HttpIOQuery) ioQuery;
    return new HttpIOEvent(
        ioQuery.queryId,
        ioQuery.timestamp,
        ioQuery.duration,
        ioQuery.title,
        toHttpQueryInfo(httpIOQuery.httpQueryInfo),
        httpIOQuery.remoteContextId,
        getThrowableId(ioQuery.exception, context),
        getSamplingInfo(ioQuery)
    );
  }

  /**
   * Copies the live query's info field by field, so later changes to the query do not reach the
   * event.
   */
  private HttpQueryInfo toHttpQueryInfo(MutableHttpQueryInfo httpQueryInfo) {
    // Context path is always the literal "undefined".
    return new HttpQueryInfo(
        httpQueryInfo.method,
        httpQueryInfo.url,
        "undefined",
        httpQueryInfo.requestHeaders,
        httpQueryInfo.requestBody,
        httpQueryInfo.queryParams,
        httpQueryInfo.responseHeaders,
        httpQueryInfo.responseBody,
        httpQueryInfo.responseCode,
        httpQueryInfo.responseMessage
    );
  }

  @Override
  public Object toProtocolObject(Object internalObject, RequestContext context) {
    return toHttpEvent((IOQuery) internalObject, context);
  }
}
