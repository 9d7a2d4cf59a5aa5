/*
 * Converts a collected HttpIOQuery into HttpIOQueryData, turning its MutableHttpQueryInfo into a
 * protocol HttpQueryInfo. No processed query is sent, and the sub-request slot is left empty here.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.MutableHttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.HttpIOQueryData;
import com.talnolio.xrebel.sdk.protocol.HttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

@Singleton
public class HttpIOQueryConverter extends AbstractIOQueryConverter {
  public HttpIOQueryConverter() {
    super(HttpIOQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery ioQuery, String stackNodeId, CollectorContext context) {
    HttpIOQuery httpIOQuery = (HttpIOQuery) ioQuery;
    // The query id is sent in its string form, and the sub-request argument is null.
    return new HttpIOQueryData(
        ioQuery.queryId.toString(),
        ioQuery.timestamp,
        ioQuery.duration,
        ioQuery.rawQuery,
        getLineNumbers(ioQuery, context),
        ioQuery.driverName,
        null,   //we don't have framework here
        toHttpQueryInfo(httpIOQuery.httpQueryInfo),
        null,
        findExceptionIdString(ioQuery.exception, context)
    );
  }

  /**
   * Builds the protocol HttpQueryInfo from the nine fields of the mutable info: method, URL,
   * request headers and body, query parameters, response headers and body, and response code and
   * message. The argument must be non-null.
   */
  private HttpQueryInfo toHttpQueryInfo(MutableHttpQueryInfo httpQueryInfo) {
    return new HttpQueryInfo(
        httpQueryInfo.method,
        httpQueryInfo.url,
        httpQueryInfo.requestHeaders,
        httpQueryInfo.requestBody,
        httpQueryInfo.queryParams,
        httpQueryInfo.responseHeaders,
        httpQueryInfo.responseBody,
        httpQueryInfo.responseCode,
        httpQueryInfo.responseMessage
    );
  }
}
