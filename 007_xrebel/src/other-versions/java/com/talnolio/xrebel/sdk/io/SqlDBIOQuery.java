/*
 * SQL query record extending DBIOQuery with a row count and a Future that yields the parsed
 * statement. The row count lives in a ProcessingInfo whose accessors are synchronized, so it can
 * be set and read from different threads. Its value at construction time is also passed up to
 * DBIOQuery as a plain int. Two constructors build the ProcessingInfo from an int, one of them
 * also setting the exception; the third takes a caller-supplied ProcessingInfo that the caller can
 * keep updating.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

import java.util.concurrent.Future;

/**
 * Raw SQL query with additional metadata about number of rows processed and also future from which the
 * parsed SQL statement can be obtained.
 *
 */
public class SqlDBIOQuery extends DBIOQuery {

  /**
   * Held by reference, so later setRowsProcessed calls show up here but do not change the int
   * already handed to the superclass constructor.
   */
  public final ProcessingInfo processingInfo;

  public final Future<SqlParsingResult> parsedQueryResult;

  public SqlDBIOQuery(IOQueryData.QueryType type, long timestamp, long duration, String query, StackTraceBuilder stackBuilder, String driverName,
                      int numRowsProcessed, Future<SqlParsingResult> parsedQueryResult) {
    // Reaches ProcessingInfo's private int constructor, which is allowed because ProcessingInfo is
    // a nested class.
    this(type, timestamp, duration, query, stackBuilder, driverName, parsedQueryResult, new ProcessingInfo(numRowsProcessed));
  }

  /**
   * Exception is set to the provided value.
   */
  public SqlDBIOQuery(IOQueryData.QueryType type, long timestamp, long duration, String query, StackTraceBuilder stackBuilder, String driverName,
                      int numRowsProcessed, Future<SqlParsingResult> parsedQueryResult, Exception exception) {
    this(type, timestamp, duration, query, stackBuilder, driverName, parsedQueryResult, new ProcessingInfo(numRowsProcessed));
    // Assigned after delegation because this(...) must be the first statement; the field itself is
    // declared in IOQuery.
    this.exception = exception;
  }

  public SqlDBIOQuery(IOQueryData.QueryType type, long timestamp, long duration, String query, StackTraceBuilder stackBuilder, String driverName,
                      Future<SqlParsingResult> parsedQueryResult, ProcessingInfo processingInfo) {
    // processedQuery starts as null. The row count is read straight from the private field at this
    // moment, e.g. new ProcessingInfo() passes 0.
    super(type, timestamp, duration, query, null, stackBuilder, driverName, processingInfo.numRowsProcessed);

    this.parsedQueryResult = parsedQueryResult;
    this.processingInfo = processingInfo;
  }

  /**
   * Mutable, lock-guarded holder for a row count and an exception raised while processing; the
   * public no-arg constructor starts the count at 0 and the exception at null.
   */
  public static class ProcessingInfo {
    private int numRowsProcessed;
    private Exception processingException;

    public ProcessingInfo() {
      this(0);
    }

    private ProcessingInfo(int numRowsProcessed) {
      this.numRowsProcessed = numRowsProcessed;
    }

    public synchronized void setRowsProcessed(int numRowsProcessing) {
      this.numRowsProcessed = numRowsProcessing;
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
