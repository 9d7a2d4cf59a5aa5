/*
 * Base record for one captured I/O operation: its type, start timestamp, duration, raw and
 * processed query text, driver name, stack data and any exception. Fields that can be reassigned
 * after construction are volatile, so a write on one thread is seen by readers on another;
 * identity and input fields are final. Construction also picks up stack info from the current ORM
 * context, if CurrentSinks holds one.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.UUID;

public abstract class IOQuery {
  public final IOQueryData.QueryType type;
  public final long timestamp;

  public final UUID queryId;

  public volatile long duration;
  public final String rawQuery;
  public volatile String processedQuery;
  public final String driverName;

  public IOQueryData protocolObject;

  public volatile boolean includedInStats = false;

  public final StackTraceBuilder stackBuilder;
  public volatile StackInfoAt stackInfo;
  public volatile Exception exception;

  protected IOQuery(IOQueryData.QueryType type, long timestamp, long duration, String rawQuery, String processedQuery,
                    StackTraceBuilder stackBuilder, String driverName) {
    // Generates a fresh id through UUIDProvider; subclasses that already have an id, such as
    // HttpIOQuery, call the other constructor instead.
    this(UUIDProvider.generate(), type, timestamp, duration, rawQuery, processedQuery, stackBuilder, driverName);
  }

  protected IOQuery(UUID queryId, IOQueryData.QueryType type, long timestamp, long duration, String rawQuery,
                    String processedQuery, StackTraceBuilder stackBuilder, String driverName) {
    this.queryId = queryId;
    this.type = type;
    this.timestamp = timestamp;
    this.duration = duration;
    // Trimmed once here, so every later use sees the same text; a null query stays null.
    this.rawQuery = rawQuery == null ? null : rawQuery.trim();
    this.processedQuery = processedQuery;
    this.stackBuilder = stackBuilder;
    this.driverName = driverName;

    final OrmContext orm = CurrentSinks.get(ContextType.ORM);

    // Left null when CurrentSinks has no ORM context, so stackInfo may be null for queries made
    // outside an ORM call.
    stackInfo = orm == null ? null : orm.stackInfo;
  }

  @Override
  public String toString() {
    return StringUtils.truncate(rawQuery, 250);
  }
}
