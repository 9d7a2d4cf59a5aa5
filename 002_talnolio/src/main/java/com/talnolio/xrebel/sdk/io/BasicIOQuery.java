/*
 * An I/O query record of no specific kind that passes its data to IOQuery and may also carry the
 * exception the query raised.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.IOQueryData.QueryType;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;

public final class BasicIOQuery extends IOQuery {
  public BasicIOQuery(QueryType type, long timestamp, long duration, String rawQuery, String processedQuery, StackTraceBuilder stackBuilder, String driverName, Exception exception) {
    super(type, timestamp, duration, rawQuery, processedQuery, stackBuilder, driverName);
    this.exception = exception;
  }
}
