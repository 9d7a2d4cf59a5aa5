/*
 * Records one database query as an IO event. The public constructor builds a full execution record
 * with prepare timing, table names that may still be pending, bound parameters and row-processing
 * info. The hbase factory builds a bare record with zero rows and an empty table list. Callers
 * should read table names through getTableNames, which waits on the future and hides its failures.
 * Equality and hashing depend only on the inherited body field.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class SqlDBIOQuery extends IOQuery {

  private static final Logger log = LoggerFactory.getLogger("IO");

  /**
   * May still be running when the query is built, so direct get() calls can block; getTableNames
   * wraps that call.
   */
  public final Future<List<String>> tableNames;

  public final TimeMeasurement prepareTime;

  public final ProcessingInfo processingInfo;

  public final Map<String, String> params;

  /**
   * Used only by the hbase factory. The table-name future is already complete, so getTableNames
   * returns at once, and params and prepareTime stay null.
   */
  private SqlDBIOQuery(TimeMeasurement time, String query, StackSnapshot stackSnapshot, String driverName) {
    super(IOEvent.EventType.hbase, time.startTimeInMillis, time.durationInNanos, query, query, stackSnapshot, driverName);
    this.numRowsProcessed = 0;
    this.processingInfo = new ProcessingInfo(0);
    this.params = null;
    this.prepareTime = null;
    this.tableNames = Futures.immediateFuture(Collections.<String>emptyList());
  }

  public static SqlDBIOQuery hbase(TimeMeasurement time, String query, StackSnapshot stackSnapshot, String driverName) {
    return new SqlDBIOQuery(time, query, stackSnapshot, driverName);
  }

  @Nonnull
  public List<String> getTableNames() {
    try {
      // Blocks until the future finishes. Interruption, cancellation or a failed computation is
      // logged and turned into an empty list instead of being thrown.
      return this.tableNames.get();
    } catch (Exception e) {
      log.error("Failed to get table names", e);
      return Collections.emptyList();
    }
  }

  /**
   * processingInfo must be non-null because its numRows is read at once. Start time and duration
   * come from the execute measurement, while prepare is only kept as a field. The argument passed
   * before the query is null here, where the hbase path passes the query twice.
   */
  public SqlDBIOQuery(IOEvent.EventType type, TimeMeasurement prepare, TimeMeasurement execute, Future<List<String>> tableNames,
                      String query, StackSnapshot stackSnapshot, String driverName, Map<String, String> params,
                      ProcessingInfo processingInfo) {
    super(type, execute.startTimeInMillis, execute.durationInNanos, null, query, stackSnapshot, driverName);
    this.numRowsProcessed = processingInfo.numRows;
    this.processingInfo = processingInfo;
    this.params = params;
    this.prepareTime = prepare;
    this.tableNames = tableNames;
  }

  @Override
  public int hashCode() {
    // Matches equals: both use only body, and a null body hashes to 0.
    return body != null ? body.hashCode() : 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass values means a subclass instance never equals a SqlDBIOQuery, even with
    // the same body.
    if (o == null || getClass() != o.getClass()) return false;
    SqlDBIOQuery ioQuery = (SqlDBIOQuery) o;
    return body != null ? body.equals(ioQuery.body) : ioQuery.body == null;
  }
}
