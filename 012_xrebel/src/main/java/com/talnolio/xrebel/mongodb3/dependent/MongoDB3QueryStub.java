/*
 * A placeholder IO query for a MongoDB operation, shown with the preview text of its
 * MongoDB3QueryInfo until it is turned into a finished MongoDB3IOQuery. The shared query info
 * keeps collecting protocols, durations, round trips and row counts, and getFinalIOQuery reads
 * them all at once.
 */
package com.talnolio.xrebel.mongodb3.dependent;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryStub;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDB3IOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

public class MongoDB3QueryStub extends IOQuery implements IOQueryStub {

  private final MongoDB3QueryInfo queryInfo;

  protected MongoDB3QueryStub(MongoDB3QueryInfo queryInfo, long timestamp, long duration, StackSnapshot stack, Exception exception) {
    super(IOEvent.EventType.mongodb, timestamp, duration, "[stub]", queryInfo.previewQuery(), stack, "com.mongodb");
    this.queryInfo = queryInfo;
    this.exception = exception;
  }

  /**
   * Equality is by identity, so each stub equals only itself, and this hash matches that.
   */
  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }

  @Override
  public boolean equals(Object o) {
    return this == o;
  }

  /**
   * @see com.talnolio.xrebel.sdk.io.IOQueryStub#getFinalIOQuery()
   */
  public IOQuery getFinalIOQuery() {
    MongoDB3IOQuery finalQuery;
    // Locks the query info, which is the same monitor its synchronized methods use, so every value
    // read here comes from one consistent state. getNumRows may wait up to 100 ms while this lock
    // is held.
    synchronized (this.queryInfo) {
      finalQuery = new MongoDB3IOQuery(
          this.queryId /*queryId*/,
          this.queryInfo.created /*timestamp*/,
          this.duration + this.queryInfo.duration /*duration*/,
          this.queryInfo.shortQuery() /*querySummary*/,
          this.queryInfo.getFullQuery() /*fullQuery*/,
          this.queryInfo.collectionName /*collectionName*/,
          this.queryInfo.methodName /*actionName*/,
          this.queryInfo.isBulkWrite() /*isBulkWrite*/,
          this.queryInfo.bulkWriteOptions != null && this.queryInfo.bulkWriteOptions.isOrdered() /*isBulkOrdered*/,
          (this.queryInfo.batchSize != null ? this.queryInfo.batchSize : 0) /*batchSize*/,
          this.queryInfo.roundtrips /*roundtrips*/,
          this.stack /*stack*/,
          this.driverName /*driverName*/
      );
      finalQuery.exception = this.exception;
      finalQuery.numRowsProcessed = this.queryInfo.getNumRows();
    }

    return finalQuery;
  }
}
