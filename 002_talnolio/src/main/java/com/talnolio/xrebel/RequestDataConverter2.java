/*
 * Rewrites a collected outgoing HTTP query that carries an internal sub-request into a plain
 * HttpIOQueryData whose sub-request is a fully built RequestDataWire. convert resolves the
 * parent's execution time and specification version, and buildQueryData copies the query fields.
 * buildRequestWire filters the raw remote trace through StackTreeBuilder, merges the async trace
 * into it with StackNodeMerger, and recurses into nested internal HTTP queries. The async flag and
 * the resolved version flow downward through the recursion, so each nested sub-request is judged
 * against its parent's outcome.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.remote.NullExecutionTimeProvider;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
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
import com.talnolio.xrebel.traces.TraceFilterProvider;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.filter.StackTreeBuilder;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class RequestDataConverter2 implements ProtocolConverter {
  private static Logger logger = LoggerFactory.getLogger("Updates");
  private final TraceFilterProvider traceFilter;
  private final StackNodeConverter stackNodeConverter;
  private final StackNodeMerger stackNodeMerger = new StackNodeMerger();
  private final XRebelRuntime runtime;

  /**
   * Optional and nullable; without it filterRemoteTrace returns null and sub-requests go out with
   * no stack trace.
   */
  @Inject(optional = true)
  @Nullable private TracesConfiguration configuration;

  @Inject
  public RequestDataConverter2(
      TraceFilterProvider traceFilter,
      StackNodeConverter stackNodeConverter,
      XRebelRuntime runtime
  ) {
    this.traceFilter = traceFilter;
    this.stackNodeConverter = stackNodeConverter;
    this.runtime = runtime;
  }

  /**
   * Only a RequestContext yields a parent execution time, taken from its trace filter or 0 when
   * there is none; the top level always starts with asyncParent false and the runtime's
   * specification version.
   */
  public IOQueryData convert(InternalHttpIOQueryData internalQuery, CollectorContext context) {
    if (context instanceof RequestContext) {
      TraceResult filter = traceFilter.getFilter((RequestContext) context);
      return buildQueryData(
          internalQuery,
          context,
          filter == null ? 0 : filter.executionTime,
          false,
          runtime.getSpecificationVersion()
      );
    } else {
      // Any other context is logged and the query is returned as collected, without its
      // sub-request being rebuilt.
      logger.error("Wrong context for internal http converter: " + context);
      return internalQuery.query;
    }
  }

  private IOQueryData buildQueryData(
      InternalHttpIOQueryData internalQuery,
      CollectorContext context,
      long executionTime,
      boolean asyncParent,
      String specificationVersion
  ) {
    // Every field is taken from the collected query except the sub-request, which is replaced by
    // the rebuilt wire or by null.
    HttpIOQueryData query = internalQuery.query;

    RequestDataWire subRequest = buildRequestWire(internalQuery, executionTime, context, asyncParent, specificationVersion);

    return new HttpIOQueryData(
        query.id,
        query.timestamp,
        query.duration,
        query.rawQuery,
        query.lineNumbers,
        query.driverName,
        query.dataAccessFramework,
        query.httpQueryInfo,
        subRequest,
        query.exceptionId
    );
  }

  private RequestDataWire buildRequestWire(
      InternalHttpIOQueryData internalQuery,
      long executionTime,
      CollectorContext context,
      boolean asyncParent,
      String specificationVersion
  ) {
    // A query with no internal sub-request ends up with a null sub-request.
    if (internalQuery == null || internalQuery.internalSubRequest == null) {
      return null;
    }

    InternalRequestDataWire internalRequest = internalQuery.internalSubRequest;
    RequestDataWire requestWire = internalRequest.request;

    // Once any ancestor or this sub-request is async, the flag stays true for every nested query
    // below it.
    asyncParent |= internalRequest.asyncParent;

    TraceResult filter = filterRemoteTrace(executionTime, internalRequest.rawTrace, asyncParent);

    // Logs and queries are gathered in new lists so nested HTTP queries can be appended without
    // touching the received wire's lists.
    List logs = new ArrayList();
    if (requestWire.logs != null) {
      logs.addAll(requestWire.logs);
    }
    List<IOQueryData> queries = new ArrayList<IOQueryData>();
    if (requestWire.queries != null) {
      queries.addAll(requestWire.queries);
    }

    // The version is resolved before the loop because it becomes the specification version each
    // nested query is checked against.
    String xrebelVersion = resolveXRebelVersion(internalQuery, requestWire, specificationVersion);

    if (internalRequest.internalHttpQueries != null) {
      for (InternalHttpIOQueryData internalHttpQuery : internalRequest.internalHttpQueries) {
        queries.add(
            buildQueryData(
                internalHttpQuery,
                context,
                executionTime,
                asyncParent,
                xrebelVersion
            )
        );
      }
    }

    // Must run before the conversion below, otherwise the async trace nodes would be missing from
    // the converted stack trace; it does nothing when either tree is absent.
    mergeStackNode(filter, internalRequest.asyncTrace);

    StackNodeData stackTrace = null;

    if (filter != null && filter.stackNode != null) {
      stackTrace = stackNodeConverter.convert(filter.stackNode, context);
    }

    // All other fields come from the received wire unchanged; the version is the resolved one and
    // the final argument is null.
    return new RequestDataWire(
        requestWire.start,
        requestWire.length,
        requestWire.exceptions,
        logs,
        queries,
        requestWire.ormQueries,
        stackTrace,
        requestWire.id,
        requestWire.executionTime,
        requestWire.sourceInfo,
        requestWire.traceDataEnabled,
        xrebelVersion,
        requestWire.requiredXRebelVersion,
        null
    );
  }

  /**
   * Prefers the sub-request's own version, then the first X-XRebel-Version response header, then
   * the specification version. A found version that Versions.isCompatible rejects against a
   * non-null specification version is replaced by it. For example, header value A with
   * specification B returns B when incompatible, and A when compatible or when B is null. When the
   * wire has no version, httpQueryInfo must be non-null.
   */
  private String resolveXRebelVersion(InternalHttpIOQueryData internalQuery, RequestDataWire requestWire, String specificationVersion) {
    String xrebelVersion = requestWire.xrebelVersion;
    if (xrebelVersion == null) {
      xrebelVersion = findXRebelVersionHeader(internalQuery.query.httpQueryInfo.responseHeaders);
    }

    if (xrebelVersion == null) {
      return specificationVersion;
    }

    if (specificationVersion != null) {
      if (!Versions.isCompatible(xrebelVersion, specificationVersion)) {
        return specificationVersion;
      }
    }

    return xrebelVersion;
  }

  /**
   * Header names match case-insensitively and the first match wins; a null header array yields
   * null.
   */
  private String findXRebelVersionHeader(Pair[] responseHeaders) {
    if (responseHeaders != null) {
      for (Pair pair : responseHeaders) {
        if ("X-XRebel-Version".equalsIgnoreCase(pair.name)) {
          return pair.value;
        }
      }
    }
    return null;
  }

  private void mergeStackNode(TraceResult filter, StackNodeData internaStackNodeData) {
    if (filter == null || filter.stackNode == null || internaStackNodeData == null) {
      return;
    }
    stackNodeMerger.mergeTraces(filter.stackNode, internaStackNodeData);
  }

  /**
   * Any failure while building is logged and turned into null, so a bad remote trace drops only
   * the stack trace and not the rest of the sub-request.
   */
  private TraceResult filterRemoteTrace(long executionTime, CallTraceNode rootNode, boolean asyncParent) {
    if (rootNode == null || configuration == null) {
      return null;
    }
    try {
      // The received root is wrapped in RemoteCallTraceTree so StackTreeBuilder can filter it like
      // a local tree, using the parent's execution time and the async flag.
      return new StackTreeBuilder(new RemoteCallTraceTree(executionTime, rootNode, asyncParent), configuration, new NullExecutionTimeProvider()).build();
    } catch (Exception e) {
      logger.error("Failed to convert remote trace", e);
      return null;
    }
  }

  /**
   * The caller must pass an InternalHttpIOQueryData; any other object fails the cast.
   */
  @Override
  public Object toProtocolObject(Object obj, CollectorContext context) {
    return convert((InternalHttpIOQueryData) obj, context);
  }

  /**
   * Read-only adapter that exposes a received CallTraceNode and the values given at construction
   * through the CallTraceTree interface; truncate leaves the received tree as it is.
   */
  private static final class RemoteCallTraceTree implements CallTraceTree {
    private final CallTraceNode rootNode;
    private final long executionTime;
    private final boolean async;

    private RemoteCallTraceTree(long executionTime, CallTraceNode rootNode, boolean async) {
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


}
