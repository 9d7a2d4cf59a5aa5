/*
 * Records HBase operations as SQL-style IO queries in the shared IOCollector. Guice creates the
 * singleton and publishes it through getInstance for callers that cannot be injected. Both
 * addQuery overloads run the same guard and capture the current stack trace, then hand the data to
 * createQuery. The operation-code overload first turns the opcode and table name into query text.
 */
package com.talnolio.xrebel.sdk.io.hbase;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.DBIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

@Singleton
public final class HBaseCollector {
  private static final Logger log = LoggerFactory.getLogger("HBase");

  /**
   * Set by the constructor, so getInstance returns null until Guice has built the collector; a
   * second construction replaces it.
   */
  private static HBaseCollector INSTANCE;
  private final IOCollector underlying;

  public static HBaseCollector getInstance() {
    return INSTANCE;
  }

  @Inject
  public HBaseCollector(IOCollector underlying) {
    this.underlying = underlying;
    INSTANCE = this;
  }

  public void addQuery(TimeMeasurement time, HBaseOpCode opCode, String tableName) {
    // Nothing is recorded while QueryCollectionMonitor reports active or while the underlying
    // collector is inactive, and the stack trace is then never captured.
    if (QueryCollectionMonitor.isActive() || !underlying.isActive()) {
      return;
    }

    underlying.add(createQuery(time, opCode.toQueryString(tableName), underlying.stackProvider().getStackTrace()));
  }

  public void addQuery(TimeMeasurement time, String query) {
    if (QueryCollectionMonitor.isActive() || !underlying.isActive()) {
      return;
    }

    underlying.add(createQuery(time, query, underlying.stackProvider().getStackTrace()));
  }

  /**
   * Table names come from parsing the query text itself with a null second argument, so both the
   * opcode text and raw query strings go through the same table-name extraction.
   */
  private DBIOQuery createQuery(TimeMeasurement time, String query, StackTraceBuilder stacktrace) {
    return new SqlDBIOQuery(
          IOQueryData.QueryType.hbase,
          time.startTimeInMillis,
          time.durationInNanos,
          query,
          stacktrace,
          "org.apache.hadoop.hbase",
          0,
          com.talnolio.xrebel.SqlTableNames.tableNamesOf(new SqlParsingResult(query, null)));
    }
}
