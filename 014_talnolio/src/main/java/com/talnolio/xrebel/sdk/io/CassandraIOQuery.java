/*
 * Records one Cassandra operation as an IO query that holds either a single Statement or a Batch
 * of them, with the other field set to null. Both constructors take the start time and a
 * nanosecond duration from a TimeMeasurement and pass no title or body. They then set the row
 * count and exception on the inherited mutable fields. Equality and hashing come only from the
 * statement or batch, and a Statement in turn compares only its query text. So timing, rows,
 * errors and bound parameters never make two records differ.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.List;

public class CassandraIOQuery extends IOQuery {
  @Nullable public final Statement statement;
  @Nullable public final Batch batch;

  public CassandraIOQuery(TimeMeasurement timeMeasurement, Statement statement, StackSnapshot stackProvider, String driverName, int numRowsProcessed, Exception exception) {
    super(IOEvent.EventType.cassandra, timeMeasurement.startTimeInMillis, timeMeasurement.durationInNanos, null, null, stackProvider, driverName);
    this.statement = statement;
    this.batch = null;
    this.numRowsProcessed = numRowsProcessed;
    this.exception = exception;
  }

  public CassandraIOQuery(TimeMeasurement timeMeasurement, Batch batch, StackSnapshot stackProvider, String driverName, int numRowsProcessed, Exception exception) {
    super(IOEvent.EventType.cassandra, timeMeasurement.startTimeInMillis, timeMeasurement.durationInNanos, null, null, stackProvider, driverName);
    this.statement = null;
    this.batch = batch;
    this.numRowsProcessed = numRowsProcessed;
    this.exception = exception;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CassandraIOQuery that = (CassandraIOQuery) o;

    // Null-safe comparison: in a statement record the batch is null on both sides, so only the
    // statement decides. A statement record never equals a batch record, because one side's
    // statement is null.
    if (statement != null ? !statement.equals(that.statement) : that.statement != null) return false;
    return batch != null ? batch.equals(that.batch) : that.batch == null;
  }

  @Override
  public int hashCode() {
    int result = statement != null ? statement.hashCode() : 0;
    result = 31 * result + (batch != null ? batch.hashCode() : 0);
    return result;
  }

  public static class Statement {
    public final String query;
    public final String[] parameters;

    public Statement(String query, String[] parameters) {
      this.query = query;
      this.parameters = parameters;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Statement statement = (Statement) o;

      // Parameters are ignored: a Statement with "SELECT v FROM t WHERE k=?" and ["1"] equals one
      // with the same text and ["2"].
      return query.equals(statement.query);
    }

    @Override
    public int hashCode() {
      return query.hashCode();
    }
  }

  public static class Batch {
    public final List<Statement> statements;

    public Batch(List<Statement> statements) {
      this.statements = statements;
    }

    @Override
    public boolean equals(@Nullable Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Batch batch = (Batch) o;

      return statements.equals(batch.statements);
    }

    @Override
    public int hashCode() {
      return statements.hashCode();
    }
  }
}
