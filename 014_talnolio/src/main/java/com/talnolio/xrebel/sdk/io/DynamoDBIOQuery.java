/*
 * Records a DynamoDB call as an IO query that wraps the underlying HttpIOQuery and carries the
 * service request id. The driver name is fixed to "dynamodb", and there is no title or body.
 * Equality and hashing rest on the request id alone, compared null-safely, so two records with
 * null ids count as equal.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.Map;

public class DynamoDBIOQuery extends IOQuery {

  /**
   * Plain holder for the request headers, the raw request text and the table name, all assigned
   * once.
   */
  public static class PartiallyCapturedInfo {
    public final Map<String, String> headers;
    public final String originalRequest;
    public final String tableName;

    public PartiallyCapturedInfo(Map<String, String> headers, String originalRequest, String tableName) {
      this.headers = headers;
      this.originalRequest = originalRequest;
      this.tableName = tableName;
    }
  }

  private final String requestId;
  public final HttpIOQuery httpIOQuery;

  public DynamoDBIOQuery(long startTime, long duration, HttpIOQuery httpIOQuery, StackSnapshot stackProvider, String requestId, Exception exception) {
    super(IOEvent.EventType.dynamodb, startTime, duration, null, null, stackProvider, "dynamodb");
    this.httpIOQuery = httpIOQuery;
    this.exception = exception;
    this.requestId = requestId;
  }

  public String getRequestId() {
    return requestId;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DynamoDBIOQuery that = (DynamoDBIOQuery) o;

    return requestId != null ? requestId.equals(that.requestId) : that.requestId == null;
  }

  @Override
  public int hashCode() {
    return requestId != null ? requestId.hashCode() : 0;
  }
}
