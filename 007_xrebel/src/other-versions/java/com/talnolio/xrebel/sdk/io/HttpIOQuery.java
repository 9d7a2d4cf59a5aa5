/*
 * Records one HTTP call as an IOQuery of type http, keeping method, host and URI in a
 * MutableHttpQueryInfo alongside the base timing and stack data.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;

import java.util.UUID;

public class HttpIOQuery extends IOQuery {
  public final MutableHttpQueryInfo httpQueryInfo;

  public HttpIOQuery(UUID queryId, long startTime, long duration, String method, String host, String uri,
      StackTraceBuilder stackBuilder, String connection) {
    // The raw query is the method and URI joined by a space, e.g. "GET /items"; the host is left
    // out of it and the processed query starts as null.
    super(queryId, IOQueryData.QueryType.http, startTime, duration, method + " " + uri, null, stackBuilder, connection);

    this.httpQueryInfo = new MutableHttpQueryInfo(method, host, uri);
  }

  @Override
  public String toString() {
    // Appends the response code and message after the truncated raw query, e.g. "GET /items 200
    // OK".
    return StringUtils.truncate(rawQuery, 250) + " " + httpQueryInfo.responseCode + " " + httpQueryInfo.responseMessage;
  }
}
