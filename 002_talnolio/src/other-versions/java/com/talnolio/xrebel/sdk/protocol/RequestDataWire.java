/*
 * Wire form of one captured request: its id, timing, source description, exceptions, trace, logs,
 * I/O queries and ORM stack info, plus version and sampling data. Every field except isDiff and
 * diff is set once by a constructor; those two stay unset until assigned afterwards. toString
 * summarizes the label and the list sizes, using -1 to tell a missing list from an empty one.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;

public class RequestDataWire {

    public final String id;

    public final long start;

    public final long length;

    public final SourceInfo sourceInfo;

    @Nullable
    public final List<ThrowableDataWire> exceptions;

    @Nullable
    public final StackNodeData trace;

    public final long executionTime;

    public final List<IOQueryData> queries;

    public final List<LogEntryData> logs;

    public final List<StackInfo> ormQueries;

    public final Boolean traceDataEnabled;

    @Nullable
    public Boolean isDiff;

    @Nullable
    public Diff diff;

    @Nullable
    public final String xrebelVersion;

    @Nullable
    public final String requiredXRebelVersion;

    @Nullable
    public final Sampling sampling;

    protected RequestDataWire() {
        id = null;
        start = 0;
        length = 0;
        exceptions = null;
        ormQueries = null;
        queries = null;
        logs = null;
        trace = null;
        executionTime = 0L;
        sourceInfo = null;
        traceDataEnabled = null;
        xrebelVersion = null;
        requiredXRebelVersion = null;
        sampling = null;
    }

    /**
     * Argument order differs from field order: the id comes eighth, after trace, and the query
     * list arrives as ioUpdates.
     */
    public RequestDataWire(
        long start,
        long length,
        List<ThrowableDataWire> exceptions,
        List<LogEntryData> logs,
        List<IOQueryData> ioUpdates,
        List<StackInfo> ormQueries,
        StackNodeData trace,
        String id,
        long executionTime,
        SourceInfo sourceInfo,
        Boolean traceDataEnabled,
        String xrebelVersion,
        String requiredXRebelVersion,
        Sampling sampling
    ) {
        this.start = start;
        this.length = length;
        this.exceptions = exceptions;
        this.trace = trace;
        this.id = id;
        this.logs = logs;
        this.executionTime = executionTime;
        this.sourceInfo = sourceInfo;
        this.queries = ioUpdates;
        this.ormQueries = ormQueries;
        this.traceDataEnabled = traceDataEnabled;
        this.xrebelVersion = xrebelVersion;
        this.requiredXRebelVersion = requiredXRebelVersion;
        this.sampling = sampling;
    }

    @Override
    public String toString() {
        // Requires a non-null sourceInfo, since its label is read directly. With 3 queries and a
        // null exception list this prints ioUpdates=3, exceptions=-1.
        return String.format(
            "RequestDataWire{label=%s, ioUpdates=%d, exceptions=%d}",
            sourceInfo.labelString(), length(), length(exceptions)
        );
    }

    private int length() {
        // Same null rule as the overload below, applied to the queries list.
        return queries != null ? queries.size() : -1;
    }

    private int length(List<?> list) {
        return list != null ? list.size() : -1;
    }

}
