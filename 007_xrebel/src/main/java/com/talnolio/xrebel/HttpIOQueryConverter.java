/*
 * Converts an HttpIOQuery into the HttpIOQueryData protocol object, registering itself for that
 * query class through the base constructor. The line numbers and the exception id come from
 * base-class helpers that use the collector context. The HTTP details are copied field by field
 * into an HttpQueryInfo.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.MutableHttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.HttpIOQueryData;
import com.talnolio.xrebel.sdk.protocol.HttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@com.talnolio.xrebel.bundled.com.google.inject.Singleton
public class HttpIOQueryConverter extends AbstractIOQueryConverter {
  public HttpIOQueryConverter() {
    super(HttpIOQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery ioQuery, String additionalStackTrace, CollectorContext context) {
    // The cast requires the query to be an HttpIOQuery; any other IOQuery subtype throws
    // ClassCastException here.
    return new HttpIOQueryData(ioQuery.queryId.toString(), ioQuery.timestamp,
                               ioQuery.duration, ioQuery.rawQuery,
                               getLineNumbers(ioQuery, context), ioQuery.driverName,
                               null, toHttpQueryInfo(((HttpIOQuery) ioQuery).httpQueryInfo), null,
                               findExceptionIdString(ioQuery.exception, context));
  }

  private HttpQueryInfo toHttpQueryInfo(MutableHttpQueryInfo httpQueryInfo) {
    // A null httpQueryInfo throws NullPointerException on the first field read.
    return new HttpQueryInfo(httpQueryInfo.method, httpQueryInfo.url, httpQueryInfo.requestHeaders, httpQueryInfo.requestBody,
        httpQueryInfo.queryParams, httpQueryInfo.responseHeaders, httpQueryInfo.responseBody,
        httpQueryInfo.responseCode, httpQueryInfo.responseMessage);
  }
}
