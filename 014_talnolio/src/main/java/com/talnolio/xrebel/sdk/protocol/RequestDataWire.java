/*
 * Immutable record of one captured request as exchanged in JSON: its id, start times, duration,
 * source info, exceptions, call traces, I/O events, async tasks, log data, trace flags, version
 * strings, sampling and entry point. The JsonCreator constructor maps each JSON property onto a
 * field, some under different names, and stores every reference as given without copying it or
 * checking it for null. Only remoteParentContextId can change after construction.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xhub.protocol.aggregation.EntryPoint;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonCreator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.async.AsyncTaskData;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

import java.util.List;
import java.util.UUID;

public class RequestDataWire {

  /**
   * ID of the recorded request.
   */
  @Nonnull
  public final UUID id;

  /**
   * Read from the JSON property startInMillis.
   */
  @Nonnull
  public final long start;

  @Nonnull
  public final long startNanos;

  /**
   * Read from the JSON property httpQueryInfo; toString calls its labelString, so it must be
   * non-null there.
   */
  @Nonnull
  public final SourceInfo sourceInfo;

  @Nonnull
  public final List<ThrowableDataWire> exceptions;

  @Nonnull
  public final List<StackNodeData> traces;

  /**
   * Read from the JSON property durationInNanos.
   */
  @Nonnull
  public final long duration;

  @Nonnull
  public final java.util.List<IOEvent> ioEvents;

  @Nonnull
  public final List<AsyncTaskData> asyncTasks;

  @Nonnull
  public final LogData logData;

  /**
   * A boxed Boolean, so unlike a primitive it can arrive from JSON as null despite the Nonnull
   * mark.
   */
  @Nonnull
  public final Boolean traceDataShown;

  @Nonnull
  public final Boolean traceDataEnabled;

  @Nonnull
  public final String xrebelVersion;

  @Nullable
  public final String requiredXRebelVersion;

  @Nullable
  public final Sampling sampling;

  @Nullable
  public final EntryPoint entryPoint;

  /**
   * Neither final nor fixed at construction: volatile, so a value set later is visible to other
   * threads.
   */
  @Nullable
  public volatile UUID remoteParentContextId;

  /**
   * Jackson matches each argument by its property name, not by its position; note that the
   * property ref supplies id.
   */
  @JsonCreator
  public RequestDataWire(
          @JsonProperty("startInMillis") long start,
          @JsonProperty("startNanos") long startNanos,
          @JsonProperty("exceptions") List<ThrowableDataWire> exceptions,
          @JsonProperty("logData") LogData logData,
          @JsonProperty("ioEvents") List<IOEvent> ioEvents,
          @JsonProperty("asyncTasks") List<AsyncTaskData> asyncTasks,
          @JsonProperty("traces") List<StackNodeData> traces,
          @JsonProperty("ref") UUID id,
          @JsonProperty("durationInNanos") long duration,
          @JsonProperty("httpQueryInfo") SourceInfo sourceInfo,
          @JsonProperty("traceDataShown") Boolean traceDataShown,
          @JsonProperty("traceDataEnabled") Boolean traceDataEnabled,
          @JsonProperty("xrebelVersion") String xrebelVersion,
          @JsonProperty("requiredXRebelVersion") String requiredXRebelVersion,
          @JsonProperty("sampling") Sampling sampling,
          @JsonProperty("entryPoint") EntryPoint entryPoint,
          @JsonProperty("remoteParentContextId") UUID remoteParentContextId) {
    this.start = start;
    this.startNanos = startNanos;
    this.exceptions = exceptions;
    this.asyncTasks = asyncTasks;
    this.traces = traces;
    this.id = id;
    this.logData = logData;
    this.duration = duration;
    this.sourceInfo = sourceInfo;
    this.ioEvents = ioEvents;
    this.traceDataShown = traceDataShown;
    this.traceDataEnabled = traceDataEnabled;
    this.xrebelVersion = xrebelVersion;
    this.requiredXRebelVersion = requiredXRebelVersion;
    this.sampling = sampling;
    this.entryPoint = entryPoint;
    this.remoteParentContextId = remoteParentContextId;
  }

  @Override
  public String toString() {
    // Dereferences sourceInfo, ioEvents and exceptions, so a null in any of them throws
    // NullPointerException; with 3 I/O events and 1 exception it prints ioUpdates=3, exceptions=1.
    return String.format("RequestDataWire{label=%s, ioUpdates=%d, exceptions=%d}", sourceInfo.labelString(), ioEvents.size(), exceptions.size());
  }
}
