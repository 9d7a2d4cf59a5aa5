/*
 * Records a SQL query along with a future holding its parse result and a ProcessingInfo shared for
 * row counts and processing errors. The first two constructors build a ProcessingInfo from the row
 * count and delegate to the third, which passes no processed query upward.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.IOQueryData.QueryType;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

import java.util.concurrent.Future;

public class SqlDBIOQuery extends DBIOQuery {
  public final Future<SqlParsingResult> parsedQueryResult;
  public final ProcessingInfo processingInfo;

  public SqlDBIOQuery(QueryType type, long timestamp, long duration, String rawQuery, StackTraceBuilder stackBuilder,
                      String driverName, int numRowsProcessed, Future<SqlParsingResult> parsedQueryResult) {
    this(type, timestamp, duration, rawQuery, stackBuilder, driverName, parsedQueryResult, new ProcessingInfo(numRowsProcessed));
  }

  public SqlDBIOQuery(QueryType type, long timestamp, long duration, String rawQuery, StackTraceBuilder stackBuilder,
                      String driverName, int numRowsProcessed, Future<SqlParsingResult> parsedQueryResult, Exception exception) {
    this(type, timestamp, duration, rawQuery, stackBuilder, driverName, parsedQueryResult, new ProcessingInfo(numRowsProcessed));
    // Set after delegation because the target constructor has no exception parameter.
    this.exception = exception;
  }

  public SqlDBIOQuery(QueryType type, long timestamp, long duration, String rawQuery, StackTraceBuilder stackBuilder,
                      String driverName, Future<SqlParsingResult> parsedQueryResult, ProcessingInfo processingInfo) {
    // The inherited numRowsProcessed is copied from processingInfo only here; later
    // setRowsProcessed calls change ProcessingInfo alone.
    super(type, timestamp, duration, rawQuery, null, stackBuilder, driverName, processingInfo.numRowsProcessed);
    this.parsedQueryResult = parsedQueryResult;
    this.processingInfo = processingInfo;
  }

  /**
   * Mutable row count and exception guarded by the instance lock, so setters and getters on
   * different threads see each other's values.
   */
  public static class ProcessingInfo {
    private int numRowsProcessed;
    private Exception processingException;

    public ProcessingInfo() {
      this(0);
    }

    /**
     * Private, yet the outer class can call it because it is nested.
     */
    private ProcessingInfo(int numRowsProcessed) {
      this.numRowsProcessed = numRowsProcessed;
    }

    public synchronized void setRowsProcessed(int numRowsProcessed) {
      this.numRowsProcessed = numRowsProcessed;
    }

    public synchronized int getNumRowsProcessed() {
      return numRowsProcessed;
    }

    public synchronized void setProcessingException(Exception processingException) {
      this.processingException = processingException;
    }

    public synchronized Exception getProcessingException() {
      return processingException;
    }
  }
}
