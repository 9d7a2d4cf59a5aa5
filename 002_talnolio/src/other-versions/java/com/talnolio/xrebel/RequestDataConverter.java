/*
 * Assembles the wire form of one request: its log entries, its converted IO queries plus any
 * remote calls, its ORM queries, a call-tree trace, optional throwables and the decision whether a
 * trace should be collected. The trace comes from the trace collector when the request has a
 * TraceContext collector, and otherwise from the IO query stacks. The optional injected fields may
 * stay null, and each use checks for that.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.UriUtils;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOProvider;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;
import com.talnolio.xrebel.sdk.protocol.StackInfo;
import com.talnolio.xrebel.sdk.protocol.internal.InternalHttpIOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.TraceFilterProvider;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.List;
import java.util.Locale;

@Singleton
public class RequestDataConverter implements ProtocolConverter {

  private static final Logger log = LoggerFactory.getLogger("Updates");

  private final IOProvider ioProvider;

  private final TraceFilterProvider traceCollector;

  private final IOQueryProtocolConverter ioConverter;

  private final StackNodeConverter stackNodeConverter;

  private final RequestDataConverter2 requestDataConverter2;

  private final ThrowableConverter throwableConverter;

  private final IOQueryTraceBuilder traceTreeBuilder;
  private final XRebelRuntime runtime;

  private final RebelConfiguration configuration;

  private final LogEntryConverter logEntryConverter;

  private final LogEntryExporter logEntryExporter;

  // may be null
  @Inject(optional = true) private AsyncFutureContext traceFilter;

  /**
   * When absent, shouldTrace returns false for every request.
   */
  @Inject(optional = true) @Nullable
  private TracesConfiguration tracesConfiguration;

  /**
   * When absent, no remote calls are added to the query list.
   */
  @Inject(optional = true) private RemoteEventServiceClient remoteEventClient;

  /**
   * When absent, the throwables in the wire data are null.
   */
  @Inject(optional = true) private ThrowableProvider throwableProvider;

  @Inject
  public RequestDataConverter(IOProvider ioProvider, TraceFilterProvider traceCollector, LogEntryExporter logEntryExporter, LogEntryConverter logEntryConverter, IOQueryProtocolConverter ioConverter, StackNodeConverter stackNodeConverter, RequestDataConverter2 requestDataConverter2, ThrowableConverter throwableConverter, IOQueryTraceBuilder traceTreeBuilder, XRebelRuntime runtime, RebelConfiguration configuration) {
    this.ioProvider = ioProvider;
    this.logEntryExporter = logEntryExporter;
    this.logEntryConverter = logEntryConverter;
    this.traceCollector = traceCollector;
    this.ioConverter = ioConverter;
    this.stackNodeConverter = stackNodeConverter;
    this.requestDataConverter2 = requestDataConverter2;
    this.throwableConverter = throwableConverter;
    this.traceTreeBuilder = traceTreeBuilder;
    this.runtime = runtime;
    this.configuration = configuration;
  }

  /**
   * Remote calls are included by default.
   */
  public RequestDataWire convert(RequestContext rCtx, CollectorContext currentContext) {
    return convert(rCtx, currentContext, true);
  }

  public RequestDataWire convert(RequestContext rCtx, CollectorContext currentContext, boolean includeRemoteCalls) {
    List<LogEntryData> logEntries = logEntryExporter.exportEntries(rCtx, logEntryConverter);
    // This list must accept additions, because addRemoteCalls appends the converted remote calls
    // to it.
    List<IOQueryData> queries = ioProvider.getQueries(rCtx, ioConverter);
    List<StackInfo> pgQueries = ioProvider.getOrmQueries(rCtx);
    if (includeRemoteCalls) {
      addRemoteCalls(rCtx, queries);
    }
    // A request with a TraceContext collector uses the filter from the trace collector; any other
    // request gets a tree built from its IO query stacks, which is null when no query has usable
    // frames.
    TraceResult filter = rCtx.hasCollector(TraceContext.class) ? createTraceFilter(rCtx) : traceTreeBuilder.createTraceFilter(rCtx, currentContext);
    // The optional AsyncFutureContext gets the chosen result and the request and may replace the
    // result.
    if (traceFilter != null) {
      filter = traceFilter.filter(filter, rCtx);
    }
    RequestDataWire data = createRequestData(rCtx, logEntries, queries, pgQueries, filter, rCtx.requestData.toSourceInfo());
    return data;
  }

  protected void addRemoteCalls(RequestContext request, List<IOQueryData> ioQueries) {
    if (remoteEventClient != null) {
      List<InternalHttpIOQueryData> remoteCalls = remoteEventClient.getRemoteCalls(request);
      log.info("Remote calls registered for {}: {}", request.contextId, remoteCalls.size());
      for (InternalHttpIOQueryData remoteCall : remoteCalls) {
        // The trace log needs both the sub-request and its request; the call is converted and
        // added either way.
        if (remoteCall.internalSubRequest != null && remoteCall.internalSubRequest.request != null) {
          log.trace("Adding remote call {} for Request {}", remoteCall.internalSubRequest.request.id, request.contextId);
        }
        ioQueries.add(requestDataConverter2.convert(remoteCall, request));
      }
    }
  }

  public TraceResult createTraceFilter(RequestContext requestContext) {
    return traceCollector.getFilter(requestContext);
  }

  /**
   * The stack tree is converted only when the result and its node are both present, the execution
   * time falls back to 0 without a result, and trace collection needs both the request's own flag
   * and shouldTrace.
   */
  protected RequestDataWire createRequestData(RequestContext requestContext, List<LogEntryData> log, List<IOQueryData> queries, List<StackInfo> pgQueries, TraceResult stackInfo, SourceInfo info) {
    return new RequestDataWire(requestContext.requestData.start,
        requestContext.requestData.length(),
        throwableProvider != null ? throwableProvider.getThrowables(requestContext, throwableConverter) : null,
        log,
        queries, pgQueries, stackInfo != null && stackInfo.stackNode != null ? stackNodeConverter.convert(stackInfo.stackNode, requestContext) : null,
        requestContext.requestData.requestId.toString(), stackInfo != null ? stackInfo.executionTime : 0,
        info, requestContext.isTraceEnabled && shouldTrace(requestContext, queries != null && !queries.isEmpty()), runtime.getSpecificationVersion(), configuration.requiredVersion, null);
  }

  /**
   * Decides in order: no traces configuration or a non-primary request means no trace; with
   * resource filtering off every request is traced; any IO query means trace; otherwise only HTTP
   * requests that are not static files and have a text-like content type qualify. For example,
   * with filtering on and no queries, "/app/Main.CSS" is lowercased, ends with ".css" and is
   * skipped, while "/api/items" with "application/json" is traced.
   */
  private boolean shouldTrace(RequestContext requestContext, boolean transformedClass) {
    if (tracesConfiguration == null)
      return false;
    if (!requestContext.contextType.primary) {
      // only collect primary requests
      return false;
    }
    if (!tracesConfiguration.filterResources) {
      // not filtering on resources, assume everything needs to be collected
      return true;
    }
    // if there are any ioqueries - collect trace
    if (transformedClass) {
      return true;
    }
    if (!(requestContext.requestData instanceof HttpRequestData)) {
      return false;
    }
    HttpRequestData request = (HttpRequestData) requestContext.requestData;
    // Lowercasing with an English locale keeps the suffix checks free of locale-specific case
    // mappings, and UriUtils removes path parameters before the checks.
    String path = UriUtils.stripUriPathParameters(request.url.toLowerCase(Locale.ENGLISH));
    if (isStaticResource(path))
      return false;
    if (isTextContentType(request.contentType))
      return true;
    return false;
  }

  private boolean isStaticResource(String path) {
    return path.endsWith(".css") || path.endsWith(".js") || path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".gif") || path.endsWith(".pdf");
  }

  private boolean isTextContentType(String contentType) {
    // Matching uses substrings, so "text/html" matches "htm" and "application/xhtml+xml" matches
    // "xml"; a missing content type counts as text.
    return (contentType == null) || contentType.contains("xml") || contentType.contains("htm") || contentType.contains("json");
  }

  @Override
  public Object toProtocolObject(Object object, CollectorContext currentContext) {
    return convert((RequestContext) object, currentContext);
  }
}
