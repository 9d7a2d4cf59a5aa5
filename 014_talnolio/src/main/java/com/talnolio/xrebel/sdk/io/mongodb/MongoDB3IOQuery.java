/*
 * Holds one MongoDB operation together with its collection, method name, bulk-write flags, batch
 * size and roundtrip count, all fixed at construction. The common fields go to IOQuery with the
 * mongodb event type. Equality and hashing look only at body, so two instances with the same body
 * text compare equal whatever their id, timing or other fields.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.UUID;

public class MongoDB3IOQuery extends IOQuery {
  
  public final String collection;
  public final String method;
  public final boolean bulkWrite;
  public final boolean bulkWriteOrdered;
  public final int batchSize;
  public final int roundtrips;
  
  public MongoDB3IOQuery(UUID id, long startTimeInMillis, long durationInNanos, String query, String processedQuery,
                         String collection, String method, boolean bulkWrite, boolean bulkWriteOrdered, int batchSize,
                         int roundtrips, StackSnapshot stackTrace, String processedTypeName) {
    super(id, IOEvent.EventType.mongodb, startTimeInMillis, durationInNanos, query, processedQuery, stackTrace, processedTypeName);
    this.collection = collection;
    this.method = method;
    this.bulkWrite = bulkWrite;
    this.bulkWriteOrdered = bulkWriteOrdered;
    this.batchSize = batchSize;
    this.roundtrips = roundtrips;
  }
  
  @Override
  public int hashCode() {
    return body != null ? body.hashCode() : 0;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact-class check means a MongoDBIOQuery with the same body is never equal to this one.
    if (o == null || getClass() != o.getClass()) return false;

    IOQuery that = (IOQuery) o;
    return body != null ? body.equals(that.body) : that.body == null;
  }
}
