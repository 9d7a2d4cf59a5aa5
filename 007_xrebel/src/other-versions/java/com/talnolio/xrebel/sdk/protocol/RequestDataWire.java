/*
 * Wire value for one captured request. It holds the request's id, start and execution time,
 * source, exceptions, call trace, I/O queries, logs and ORM queries, plus trace flags, version
 * strings and sampling. Every field except isDiff and diff is final and set once by the
 * constructor. toString summarizes the label and the sizes of the query and exception lists.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;

/**
 * Value object for wiring request data over the wire.
 */
public class RequestDataWire {

  public final String id;
  public final long start;
  public final SourceInfo sourceInfo;
  @Nullable public final List<ThrowableDataWire> exceptions;
  @Nullable public final StackNodeData trace;
  public final long executionTime;
  public final List<IOQueryData> queries;
  public final List<LogEntryData> logs;
  public final List<StackInfo> ormQueries;
  public final Boolean traceDataShown;
  public final Boolean traceDataEnabled;
  @Nullable public Boolean isDiff;
  @Nullable public Diff diff;
  @Nullable public final String xrebelVersion;
  @Nullable public final String requiredXRebelVersion;
  @Nullable public final Sampling sampling;

  /**
   * Sets every final field to null or zero, for construction without arguments.
   */
  protected RequestDataWire() {
    this.id = null;
    this.start = 0;
    this.exceptions = null;
    this.ormQueries = null;
    this.queries = null;
    this.logs = null;
    this.trace = null;
    this.executionTime = 0;
    this.sourceInfo = null;
    this.traceDataShown = null;
    this.traceDataEnabled = null;
    this.xrebelVersion = null;
    this.requiredXRebelVersion = null;
    this.sampling = null;
  }

  /**
   * The ioUpdates argument is stored in the queries field.
   */
  public RequestDataWire(
      long start, List<ThrowableDataWire> exceptions, List<LogEntryData> logs, List<IOQueryData> ioUpdates,
      List<StackInfo> ormQueries, StackNodeData trace, String id, long executionTime, SourceInfo sourceInfo, Boolean traceDataShown,
      Boolean traceDataEnabled, String xrebelVersion, String requiredXRebelVersion, Sampling sampling
  ) {
    this.start = start;
    this.exceptions = exceptions;
    this.trace = trace;
    this.id = id;
    this.logs = logs;
    this.executionTime = executionTime;
    this.sourceInfo = sourceInfo;
    this.queries = ioUpdates;
    this.ormQueries = ormQueries;
    this.traceDataShown = traceDataShown;
    this.traceDataEnabled = traceDataEnabled;
    this.xrebelVersion = xrebelVersion;
    this.requiredXRebelVersion = requiredXRebelVersion;
    this.sampling = sampling;
  }

  @Override
  public String toString() {
    return String.format("RequestDataWire{label=%s, ioUpdates=%d, exceptions=%d}", sourceInfo.labelString(), length(), length(exceptions));
  }

  /**
   * Counts queries and returns -1 rather than 0 for a null list, so the summary tells a missing
   * list from an empty one: null gives ioUpdates=-1, while an empty list gives ioUpdates=0.
   */
  private int length() {
    return queries != null ? queries.size() : -1;
  }

  private int length(List<?> list) {
    return list != null ? list.size() : -1;
  }

}
