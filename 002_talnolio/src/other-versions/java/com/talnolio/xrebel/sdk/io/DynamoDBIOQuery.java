/*
 * A database query record that also carries a request id, which alone decides equality and
 * hashing. The shorter constructor passes a null exception to the longer one.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.IOQueryData.QueryType;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;

public class DynamoDBIOQuery extends DBIOQuery {
  private final String requestId;

  public DynamoDBIOQuery(QueryType type, long timestamp, long duration, String rawQuery, String processedQuery,
                         StackTraceBuilder stackBuilder, String driverName, int numRowsProcessed, String awsRequestId) {
    this(type, timestamp, duration, rawQuery, processedQuery, stackBuilder, driverName, numRowsProcessed, null, awsRequestId);
  }

  public DynamoDBIOQuery(QueryType type, long timestamp, long duration, String rawQuery, String processedQuery,
                         StackTraceBuilder stackBuilder, String driverName, int numRowsProcessed, Exception exception,
                         String requestId) {
    super(type, timestamp, duration, rawQuery, processedQuery, stackBuilder, driverName, numRowsProcessed, exception);
    this.requestId = requestId;
  }

  public String getRequestId() {
    return requestId;
  }

  /**
   * Only the request id and the exact runtime class are compared; timestamps, query text and row
   * counts are ignored, and two queries whose ids are both null are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DynamoDBIOQuery query = (DynamoDBIOQuery) o;

    return requestId != null ? requestId.equals(query.requestId) : query.requestId == null;
  }

  /**
   * Matches equals: hashes the request id, or 0 when it is null.
   */
  @Override
  public int hashCode() {
    return requestId != null ? requestId.hashCode() : 0;
  }
}
