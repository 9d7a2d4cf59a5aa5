/*
 * Immutable per-event statistics: id, timestamp, summary, an optional entry point, durations and
 * IO counts split into normal and warmup parts, and optional exception summaries. It also links
 * the event into a tree through transactionRootId, parentId and subEventIds. Instances are
 * replaced rather than mutated; withExceptions builds a new object. Jackson annotations fix the
 * order of four properties and keep the helper methods out of the JSON.
 */
package com.talnolio.xhub.protocol;

import com.talnolio.xhub.protocol.aggregation.EntryPoint;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xhub.protocol.summaries.ExceptionSummary;
import com.talnolio.xhub.xrprotocol.EventType;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Only these four properties get fixed leading positions; Jackson writes the remaining properties
 * after them in its default order.
 */
@JsonPropertyOrder({"ioCount", "transactionRootId", "parentId", "subEventIds"})
public class EventStats {

  public final UUID id;
  public final long timestamp;
  public final EventSummary summary;
  public final EntryPoint entryPoint; // can be null
  public final long duration;
  public final long warmupDuration;
  public final int ioCount;
  public final int warmupIoCount;
  // The inline null initializer means no constructor can assign this final field, so every
  // instance carries null here.
  @Deprecated public final Map<EventType, Integer> eventCountByType = null;
  public final List<ExceptionSummary> exceptions; // can be null
  public final UUID transactionRootId;
  @Nullable public final UUID parentId;
  @Nullable public final List<UUID> subEventIds;

  @Deprecated public final AppEntry appEntry;

  @Nullable public final Boolean isWarmup;

  private EventStats() {
    id = null;
    timestamp = 0;
    summary = null;
    entryPoint = null;
    duration = 0;
    warmupDuration = 0;
    ioCount = 0;
    warmupIoCount = 0;
    exceptions = null;
    transactionRootId = null;
    parentId = null;
    subEventIds = null;
    appEntry = null;
    isWarmup = null;
  }

  public EventStats(UUID id, long timestamp, EventSummary summary, EntryPoint entryPoint, long duration, long warmupDuration, int ioCount, int warmupIoCount, List<ExceptionSummary> exceptions, UUID transactionRootId, UUID parentId, List<UUID> subEventIds, AppEntry appEntry, Boolean isWarmup) {
    this.id = id;
    this.timestamp = timestamp;
    this.summary = summary;
    this.entryPoint = entryPoint;
    this.duration = duration;
    this.warmupDuration = warmupDuration;
    this.ioCount = ioCount;
    this.warmupIoCount = warmupIoCount;
    this.exceptions = exceptions;
    this.transactionRootId = transactionRootId;
    this.parentId = parentId;
    this.subEventIds = subEventIds;
    this.appEntry = appEntry;
    this.isWarmup = isWarmup;
  }

  @JsonIgnore
  public boolean isTransactionRoot() {
    // An event is a transaction root when its own id equals transactionRootId; a null id throws
    // NullPointerException.
    return id.equals(transactionRootId);
  }

  @JsonIgnore
  public EventStats withExceptions(List<ExceptionSummary> exceptions) {
    // Only exceptions changes here; the other thirteen constructor arguments are passed through,
    // so any new field must also be threaded through this call.
    return new EventStats(id,
      timestamp,
      summary,
      entryPoint,
      duration,
      warmupDuration,
      ioCount,
      warmupIoCount,
      exceptions,
      transactionRootId,
      parentId,
      subEventIds,
      appEntry,
      isWarmup
    );
  }
}
