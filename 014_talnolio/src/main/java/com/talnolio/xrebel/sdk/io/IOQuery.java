/*
 * Abstract base for one recorded IO operation, shared by the HTTP, ORM, Redis, Cassandra and
 * DynamoDB records. The id, type, timestamp, title, body, driver name and stack are fixed at
 * construction. Duration, exception, row count, ORM link and protocol object are fields written
 * afterwards, and the three atomic totals can be updated from several threads. Subclasses must
 * supply equals and hashCode, which decide which fields make two queries the same.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.util.UUIDProvider;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Used as an output of recorded IO data.
 */
public abstract class IOQuery {

  public final UUID queryId;
  public final IOEvent.EventType type;
  public final long timestamp;
  public volatile long duration;
  @Nullable
  public final String title;
  public final String body;
  public final String driverName;

  /* Those fields are mutated after the IOQuery creation */
  public IOEvent protocolObject;
  public volatile boolean includedInStats = false;

  public final StackSnapshot stack;
  public volatile OrmIOQuery ormQuery;
  public volatile Exception exception;
  public volatile int numRowsProcessed;

  public final AtomicInteger totalCount = new AtomicInteger(1);
  public final AtomicLong totalDuration = new AtomicLong(0L);
  public final AtomicInteger totalRows = new AtomicInteger(0);

  public IOQuery(IOEvent.EventType type, long timestamp, long duration, @Nullable String title, String body, StackSnapshot stackProvider, String driverName) {
    this(UUIDProvider.generate(), type, timestamp, duration, title, body, stackProvider, driverName);
  }

  protected IOQuery(UUID queryId, IOEvent.EventType type, long timestamp, long duration, @Nullable String title, String body, StackSnapshot stackProvider, String driverName) {
    this.queryId = queryId;
    this.type = type;
    this.timestamp = timestamp;
    this.duration = duration;
    // Only surrounding whitespace is removed: "  GET /a " becomes "GET /a", and null stays null.
    this.title = title != null ? title.trim() : null;
    this.body = body;
    this.stack = stackProvider;
    this.driverName = driverName;
    // This runs inside the base constructor, so linkQuery sees this object before any subclass
    // constructor has assigned its own fields.
    OrmContext.linkQuery(this);
  }

  @Override
  public String toString() {
    // With commons-lang abbreviate, a null title gives null, and a longer title is cut to 247
    // characters followed by "...".
    return StringUtils.abbreviate(title, 250);
  }

  @Override
  public abstract int hashCode();

  @Override
  public abstract boolean equals(@Nullable Object o);
}
