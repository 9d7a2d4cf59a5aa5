/*
 * Holds a MongoDB query as built by IOQueryBuilder: the formatted command is both query and
 * processed query, and the type name is com.mongodb. addRoundtrip and addResults grow its
 * duration, roundtrip count and row count in place as more cursor pages arrive. Equality and
 * hashing look only at body.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

public class MongoDBIOQuery extends IOQuery {
  public final String collection;
  /** The size of each batch/page **/
  public int batchSize;
  /** This will initially be 1, but may be more if the query has to return multiple cursor pages **/ 
  public int roundtrips;
  
  public  MongoDBIOQuery(String processedQuery, long startTimeInMillis, long durationInNanos, StackSnapshot stackTrace,
                         int rowCount, String collection, Exception exception) {
    super(IOEvent.EventType.mongodb, startTimeInMillis, durationInNanos, processedQuery, processedQuery, stackTrace, "com.mongodb");
    
    // Counts the first page. For example, a 5,000,000 ns query with 10 rows followed by
    // addRoundtrip(2000000, 4) ends at 2 roundtrips, 7,000,000 ns and 14 rows.
    this.roundtrips = 1;
    this.numRowsProcessed = rowCount;
    this.exception = exception;
    this.collection = collection;
  }
  
  public void addRoundtrip(long tripDuration, int rowCount) {
    roundtrips++;
    duration += tripDuration;
    numRowsProcessed += rowCount;
  }
  
  public void addResults(int count) {
    numRowsProcessed += count;
  }
  
  @Override
  public int hashCode() {
    return body != null ? body.hashCode() : 0;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IOQuery that = (IOQuery) o;
    return body != null ? body.equals(that.body) : that.body == null;
  }
}
