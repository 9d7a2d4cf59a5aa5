/*
 * Base record for one I/O operation: its id, kind, start time, duration, query text, driver, stack
 * data and any exception. Construction captures the ORM stack info from the current context, so an
 * instance must be built on the thread that ran the query to be linked to its ORM call. Fields
 * that later stages fill in or revise are volatile.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.IOQueryData.QueryType;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.UUID;

public abstract class IOQuery {
  public final UUID queryId;
  public final QueryType type;
  public final long timestamp;
  public volatile long duration;
  public final String rawQuery; // may be null
  public volatile String processedQuery;
  // the type of driver which executed the query
  public final String driverName;

  public IOQueryData protocolObject;

  public volatile boolean includedInStats = false;

  public final StackTraceBuilder stackBuilder;

  public volatile StackInfoAt stackInfo;

  /** can be null if there wasn't an exception */
  public volatile Exception exception;

  protected IOQuery(QueryType type, long timestamp, long duration, String rawQuery, String processedQuery,
                    StackTraceBuilder stackBuilder, String driverName) {
    // Generates a fresh id; the other constructor keeps an id the caller already has.
    this(UUIDProvider.generate(), type, timestamp, duration, rawQuery, processedQuery, stackBuilder, driverName);
  }


  protected IOQuery(UUID queryId, QueryType type, long timestamp, long duration, String rawQuery, String processedQuery,
                    StackTraceBuilder stackBuilder, String driverName) {
    this.queryId = queryId;
    this.type = type;
    this.timestamp = timestamp;
    this.duration = duration;
    // Surrounding whitespace is trimmed, e.g. " SELECT 1 " becomes "SELECT 1"; null stays null.
    this.rawQuery = rawQuery != null ? rawQuery.trim() : null;
    this.processedQuery = processedQuery;
    this.stackBuilder = stackBuilder;
    this.driverName = driverName;

    OrmContext ormContext = (OrmContext) CurrentSinks.get(ContextType.ORM);

    // There may be no ORM context on the current thread
    this.stackInfo = ormContext == null ? null : ormContext.stackInfo;
  }

  @Override
  public String toString() {
    return StringUtils.truncate(rawQuery, 250);
  }
}
