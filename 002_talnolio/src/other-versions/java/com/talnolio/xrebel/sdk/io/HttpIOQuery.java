/*
 * Records an HTTP call as an I/O query, keeping request and response details in a mutable side
 * object.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.sdk.protocol.IOQueryData.QueryType;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;

import java.util.UUID;

public class HttpIOQuery extends IOQuery {
  public final MutableHttpQueryInfo httpQueryInfo;

  public HttpIOQuery(UUID queryId, long timestamp, long duration, String method, String url, String urlNoParams, StackTraceBuilder stackBuilder, String driverName) {
    // For method GET and urlNoParams /items the raw query is "GET /items"; no processed query is
    // stored.
    super(queryId, QueryType.http, timestamp, duration, method + " " + urlNoParams, null, stackBuilder, driverName);
    httpQueryInfo = new MutableHttpQueryInfo(method, url, urlNoParams);
  }

  @Override
  public String toString() {
    return StringUtils.truncate(rawQuery, 250) + " " + httpQueryInfo.responseCode + " " + httpQueryInfo.responseMessage;
  }
}
