/*
 * Holds a database query's base IOQuery data plus the number of rows it handled; the second
 * constructor also records the exception the query failed with.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.IOQueryData.QueryType;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;

/** Represents metadata collected for a single database query */
public class DBIOQuery extends IOQuery {
  /**
   * Volatile and public, so it can be written after construction and read from other threads.
   */
  public volatile int numRowsProcessed;

  public DBIOQuery(QueryType type, long timestamp, long duration, String rawQuery, String processedQuery,
                   StackTraceBuilder stackBuilder, String driverName, int numRowsProcessed) {
    super(type, timestamp, duration, rawQuery, processedQuery, stackBuilder, driverName);
    this.numRowsProcessed = numRowsProcessed;
  }

  public DBIOQuery(QueryType type, long timestamp, long duration, String rawQuery, String processedQuery,
                   StackTraceBuilder stackBuilder, String driverName, int numRowsProcessed, Exception exception) {
    super(type, timestamp, duration, rawQuery, processedQuery, stackBuilder, driverName);
    this.numRowsProcessed = numRowsProcessed;
    this.exception = exception;
  }
}
