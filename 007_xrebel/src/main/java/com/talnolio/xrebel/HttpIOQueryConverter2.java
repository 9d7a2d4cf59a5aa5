/*
 * Converts internal HTTP call records, which may carry a sub-request reported by the called
 * service, into protocol HttpIOQueryData for one request context. convert checks the context, then
 * convertWithTrace copies the query and swaps in a RequestDataWire from buildRequestWire, which
 * recurses into nested calls. For each sub-request the raw remote trace is filtered through
 * StackNodeBuilder when a TracesConfiguration is injected, its async trace is merged in by the
 * shared StackNodeMerger, and the result becomes StackNodeData. The XRebel version passed down to
 * each level is the oldest one seen from the root to that level.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.VersionComparator;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.remote.NullRemoteTraceSink;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.HttpIOQueryData;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNode;
import com.talnolio.xrebel.sdk.protocol.internal.InternalHttpIOQueryData;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.traces.TraceFilter;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.filter.StackNodeBuilder;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class HttpIOQueryConverter2 implements ProtocolConverter {
  private static Logger LOG = LoggerFactory.getLogger("Updates");

  private final TraceFilter traceRegistry;
  private final StackNodeConverter stackNodeConverter;
  private final StackNodeMerger stackNodeMerger = new StackNodeMerger();
  private final XRebelRuntime runtime;

  /**
   * Optional; when it is absent, every sub-request is converted without stack data.
   */
  @Inject(optional = true)
  @Nullable
  private TracesConfiguration tracesConfiguration;

  @Inject
  public HttpIOQueryConverter2(
    TraceFilter traceRegistry,
    StackNodeConverter stackNodeConverter,
    XRebelRuntime runtime
  ) {
    this.traceRegistry = traceRegistry;
    this.stackNodeConverter = stackNodeConverter;
    this.runtime = runtime;
  }

  /**
   * The execution time of the enclosing request's filtered trace, or 0 when the filter gives null,
   * is handed to every nested remote trace. Any other context type is logged and gets the inner
   * query back with no sub-request data.
   */
  public IOQueryData convert(final InternalHttpIOQueryData query, final CollectorContext collectorContext) {
    if (collectorContext instanceof RequestContext) {
      final TraceResult trace = traceRegistry.filter((RequestContext) collectorContext);
      return convertWithTrace(query, collectorContext,
        trace == null ? 0l : trace.executionTime,
        false,
        runtime.getSpecificationVersion());
    }

    LOG.error("Wrong context for internal http converter: " + collectorContext);
    return query.query;
  }

  /**
   * Output order follows the input; the trace log line is written only for calls that carry a
   * sub-request.
   */
  public List<IOQueryData> convertAll(final List<InternalHttpIOQueryData> calls, final RequestContext collectorContext) {
    final List<IOQueryData> converted = new ArrayList<IOQueryData>();

    LOG.info("Remote calls registered for {}:  {}", collectorContext.contextId, calls.size());
    for (InternalHttpIOQueryData call : calls) {
      if (call.internalSubRequest != null && call.internalSubRequest.request != null) {
        LOG.trace("Adding remote call {} for Request {}", call.internalSubRequest.request.id, collectorContext.contextId);
      }
      converted.add(convert(call, collectorContext));
    }
    return converted;
  }

  /**
   * Every field except the request is copied from the inner query; the request is null when no
   * sub-request was reported.
   */
  private IOQueryData convertWithTrace(final InternalHttpIOQueryData query,
                                       final CollectorContext context,
                                       final long traceExecutionTime,
                                       final boolean insideAsync,
                                       final String xRebelVersion
  ) {
    HttpIOQueryData queryData = query.query;
    RequestDataWire request = buildRequestWire(query, traceExecutionTime, context, insideAsync, xRebelVersion);

    return new HttpIOQueryData(
      queryData.id,
      queryData.timestamp,
      queryData.duration,
      queryData.rawQuery,
      queryData.lineNumbers,
      queryData.driverName,
      queryData.dataAccessFramework,
      queryData.httpQueryInfo,
      request,
      queryData.exceptionId
    );
  }

  private RequestDataWire buildRequestWire(InternalHttpIOQueryData internalHttpIOQueryData,
                                           long traceExecutionTime,
                                           CollectorContext context,
                                           boolean insideAsync,
                                           String xRebelVersion
  ) {
    if (internalHttpIOQueryData == null || internalHttpIOQueryData.internalSubRequest == null
        || internalHttpIOQueryData.internalSubRequest.request == null) {
      return null;
    }
    InternalRequestDataWire internalSubRequest = internalHttpIOQueryData.internalSubRequest;
    final RequestDataWire request = internalSubRequest.request;

    // Once an ancestor is async, all of its descendants are treated as async too.
    boolean asyncParent = insideAsync || internalSubRequest.asyncParent;
    final TraceResult trace = filterTrace(traceExecutionTime, internalSubRequest.rawTrace, asyncParent);
    final List<String> filteredLogs = new ArrayList<String>();
    if (request.logs != null) {
      filteredLogs.addAll(request.logs);
    }

    final List<IOQueryData> filteredQueries = new ArrayList<IOQueryData>();
    if (request.queries != null) {
      filteredQueries.addAll(request.queries);
    }

    // Resolved before the nested calls are converted, so each child compares its own version
    // against this level's result.
    xRebelVersion = resolveXRebelVersion(internalHttpIOQueryData, request, xRebelVersion);

    if (internalSubRequest.internalHttpQueries != null) {
      for (InternalHttpIOQueryData ioQry : internalSubRequest.internalHttpQueries) {
        filteredQueries.add(convertWithTrace(ioQry, context, traceExecutionTime, asyncParent, xRebelVersion));
      }
    }

    // Mutates trace.node in place and has to run before the conversion below, or the async nodes
    // would be missing from stackNodeData.
    mergeTrace(trace, internalSubRequest.asyncTrace);
    StackNodeData stackNodeData = trace == null || trace.node == null ? null : stackNodeConverter.convert(trace.node, context);
    return new RequestDataWire(
      request.start,
      request.exceptions,
      filteredLogs,
      filteredQueries,
      request.ormQueries,
      stackNodeData,
      request.id,
      request.executionTime,
      request.sourceInfo,
      request.traceDataShown,
      request.traceDataEnabled,
      xRebelVersion,
      request.requiredXRebelVersion,
      null
    );
  }

  /**
   * The sub-request's own version field wins over an X-XRebel-Version response header. If neither
   * is found, the current version is kept; if there is no current version, the found one is used;
   * if both exist, the found version replaces the current one only when
   * VersionComparator.isOlder(found, current) is true.
   */
  private String resolveXRebelVersion(InternalHttpIOQueryData internalHttpIOQueryData,
      RequestDataWire request, String currentXRebelVersion) {
    String version = request.xrebelVersion;

    if (version == null) {
      version = findVersionHeader(
        internalHttpIOQueryData.query.httpQueryInfo.responseHeaders);
    }

    if (version == null) {
      return currentXRebelVersion;
    }
    if (currentXRebelVersion != null) {
      return VersionComparator.isOlder(version, currentXRebelVersion) ?
          version :
          currentXRebelVersion
      ;
    } else {
      return version;
    }
  }

  /**
   * Header names are matched ignoring case and the first match wins; null headers give null.
   */
  private String findVersionHeader(final Pair[] headers) {
    if (headers != null) {
      for (final Pair header : headers) {
        if ("X-XRebel-Version".equalsIgnoreCase(header.name)) {
          return header.value;
        }
      }
    }
    return null;
  }

  /**
   * Does nothing when either tree is missing, so async nodes are dropped if the remote trace was
   * filtered away.
   */
  private void mergeTrace(TraceResult trace, StackNodeData asyncTrace) {
    if (trace == null || trace.node == null || asyncTrace == null) {
      return;
    }

    stackNodeMerger.mergeInto(trace.node, asyncTrace);
  }

  /**
   * Any exception while building is logged and turned into null, so a bad remote trace loses only
   * its stack data, not the whole call.
   */
  private TraceResult filterTrace(final long traceExecutionTime,
                                  final CallTraceNode rootNode,
                                  final boolean asyncParent) {
    if (rootNode == null || tracesConfiguration == null) {
      return null;
    }

    try {
      return new StackNodeBuilder(
        new RemoteCallTraceTree(traceExecutionTime, rootNode, asyncParent),
        tracesConfiguration,
        new NullRemoteTraceSink()
      ).buildResult();
    } catch (Exception e) {
      LOG.error("Failed to convert remote trace", e);
      return null;
    }
  }

  /**
   * Adapts a received root node to CallTraceTree for StackNodeBuilder; truncate does nothing, so
   * the received tree is used as it arrived.
   */
  private static final class RemoteCallTraceTree implements CallTraceTree {

    private final long executionTime;
    private final CallTraceNode rootNode;
    private final boolean async;

    private RemoteCallTraceTree(final long executionTime,
                                final CallTraceNode rootNode,
                                final boolean async) {
      this.executionTime = executionTime;
      this.rootNode = rootNode;
      this.async = async;
    }

    @Override
    public void truncate() {
    }

    @Override
    public CallTraceNode root() {
      return rootNode;
    }

    @Override
    public long getExecutionTime() {
      return executionTime;
    }

    @Override
    public boolean isAsync() {
      return async;
    }
  }

  /**
   * A result of any other type throws ClassCastException.
   */
  @Override
  public Object toProtocolObject(Object result, CollectorContext collectorContext) {
    return convert((InternalHttpIOQueryData) result, collectorContext);
  }
}
