/*
 * Assembles the RequestDataWire for one request context, gathering its stack tree, I/O events,
 * async tasks, throwables and log entries from the injected collectors and converters. A context
 * the async handler reports as timed out, or an AsyncContext that is not yet stopped, goes to
 * buildAsyncTimeoutData instead. Otherwise the stack tree comes from the trace filter when the
 * context has a TraceContext collector and the filter returns a result, and from the I/O-query
 * tree in every other case.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.async.AsyncRequestHandler;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.tuple.Pair;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logbook.LogBookCollector;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.async.AsyncTask;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOProvider;
import com.talnolio.xrebel.sdk.protocol.LogData;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;
import com.talnolio.xrebel.sdk.protocol.ThrowableDataWire;
import com.talnolio.xrebel.sdk.protocol.async.AsyncTaskData;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.source.AsyncSourceInfo;
import com.talnolio.xrebel.sdk.toprotocol.RequestConverter;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.StackNodeResult;
import com.talnolio.xrebel.traces.TraceFilterFactory;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.util.UriUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Singleton
public class RequestDataConverter implements RequestConverter<RequestDataWire> {

  private static final Logger LOG = LoggerFactory.getLogger("RequestConverter");
  private final IOProvider ioProvider;
  private final TraceFilterFactory traceRecorder;
  private final LogBookCollector logBookCollector;
  private final IOProtocolConverter ioEventFilter;
  private final IoStackConverter ioStackConverter;
  private final StackNodeConverter stackNodeConverter;
  private final LogEntryConverter logDataFilter;
  private final AsyncTaskConverterRegistry asyncTaskConverters;
  private final XRebelRuntime runtime;
  private final RebelConfiguration configuration;
  private final EntryPointFactory metadataProvider;
  @Nullable
  private final AsyncRequestHandler asyncRequestHandler;
  /**
   * Protected and not final, so subclasses can read or replace it; shouldTrace returns false while
   * it is null.
   */
  @Nullable
  protected TracesConfiguration tracesConfiguration;
  @Nullable
  protected ThrowableCollector throwableCollector;
  @Nullable
  private final ThrowableDataConverter throwableConverter;

  @Inject
  public RequestDataConverter(IOProvider ioProvider, TraceFilterFactory traceRecorder,
                              LogBookCollector logBookCollector, IOProtocolConverter ioEventFilter,
                              AsyncTaskConverterRegistry asyncTaskConverters, IoStackConverter ioStackConverter,
                              StackNodeConverter stackNodeConverter, LogEntryConverter logDataFilter,
                              XRebelRuntime runtime, RebelConfiguration configuration, EntryPointFactory metadataProvider,
                              Optional<AsyncRequestHandler> asyncRequestHandler, Optional<TracesConfiguration> tracesConfiguration,
                              Optional<ThrowableCollector> throwableCollector, Optional<ThrowableDataConverter> throwableConverter) {
    this.ioProvider = ioProvider;
    this.traceRecorder = traceRecorder;
    this.logBookCollector = logBookCollector;
    this.ioEventFilter = ioEventFilter;
    this.asyncTaskConverters = asyncTaskConverters;
    this.ioStackConverter = ioStackConverter;
    this.stackNodeConverter = stackNodeConverter;
    this.logDataFilter = logDataFilter;
    this.runtime = runtime;
    this.configuration = configuration;
    this.metadataProvider = metadataProvider;
    // Optional bindings are unwrapped with orNull, so these fields hold null when nothing is
    // bound.
    this.asyncRequestHandler = asyncRequestHandler.orNull();
    this.tracesConfiguration = tracesConfiguration.orNull();
    this.throwableConverter = throwableConverter.orNull();
    this.throwableCollector = throwableCollector.orNull();
  }

  public RequestDataWire buildRequestData(final RequestContext requestContext) {
    // The handler's timeout check runs first; if it reports a timeout for a context that is not an
    // AsyncContext, buildAsyncTimeoutData returns null.
    if(asyncRequestHandler != null && asyncRequestHandler.isTimedOut(requestContext)) {
      return buildAsyncTimeoutData(requestContext);
    } else if (requestContext instanceof AsyncContext && !requestContext.isStopped()) {
      // An AsyncContext that has not stopped is also reported as timed out, which yields null when
      // no handler is bound.
      return buildAsyncTimeoutData(requestContext);
    }

    StackNodeResult filterResult = null;
    final StackNodeData rootStackNode;
    if (requestContext.hasCollector(TraceContext.class)) {
      filterResult = this.traceRecorder.create(requestContext);
      if (filterResult == null) {
        // Fallback straight I/O capture
        rootStackNode = this.ioStackConverter.buildStackNode(requestContext);
      } else {
        rootStackNode = this.stackNodeConverter.convert(filterResult.stackNode, requestContext);
      }
    } else {
      rootStackNode = this.ioStackConverter.buildStackNode(requestContext);
    }

    // Zero when no trace was recorded.
    final long executionTimeInNanos = resolveExecutionTime(filterResult, requestContext);
    // Collect all I/O events
    final List<IOEvent> ioEvents = this.ioProvider.getIOEvents(requestContext, this.ioEventFilter);

    // True only when the trace filter produced a result with trace data enabled; the I/O-tree
    // fallback always reports false.
    final boolean hasTraces = filterResult != null && filterResult.traceDataEnabled;
    return buildRequestDataWire(requestContext, ioEvents, collectAsyncTasks(requestContext), rootStackNode, executionTimeInNanos, hasTraces);
  }

  public RequestDataWire buildAsyncTimeoutData(final RequestContext requestContext) {
    // Stays null unless a handler is bound and the context is an AsyncContext.
    RequestDataWire result = null;
    if (asyncRequestHandler != null && requestContext instanceof AsyncContext) {
      final StackNodeData rootStackNode = asyncRequestHandler.buildStackNode(requestContext);
      // Execution time is 0, both trace flags are false, and a missing root node is sent as null
      // rather than as an empty list.
      result = new RequestDataWire(requestContext.requestData.start, requestContext.requestData.startInNanos,
          // Timed-out contexts carry no throwables, logs or I/O events
          java.util.Collections.<ThrowableDataWire>emptyList(), new LogData(), Collections.emptyList(), collectAsyncTasks(requestContext),
          rootStackNode != null ? Collections.singletonList(rootStackNode) : null,
          requestContext.requestData.requestId, 0, requestContext.requestData.toSourceInfo(), false, false,
          this.runtime.getInstanceId(), this.runtime.getInstanceName(), null, metadataProvider.createEntryPoint(requestContext), requestContext.remoteParentInfo.parentId);
      ((AsyncSourceInfo)result.sourceInfo).status = AsyncSourceInfo.AsyncStatus.TIMED_OUT;
    }
    return result;

  }

  private List<ThrowableDataWire> collectThrowables(final RequestContext requestContext) {
    // Without a bound collector no throwables are reported.
    if (throwableCollector != null) {
      return throwableCollector.collect(requestContext, throwableConverter);
    } else {
      return Collections.emptyList();
    }
  }

  private RequestDataWire buildRequestDataWire(final RequestContext requestContext, final List<IOEvent> ioEvents, final List<AsyncTaskData> asyncTasks,
                                               final StackNodeData rootStackNode, final long executionTimeInNanos, final boolean hasTraces) {
    // Throwables and log data are collected while the wire object is built, and shouldTrace sees
    // the I/O events already gathered; a null root becomes an empty list.
    return new RequestDataWire(requestContext.requestData.start, requestContext.requestData.startInNanos,
        collectThrowables(requestContext), collectLogData(requestContext), ioEvents,
        asyncTasks, rootStackNode != null ? Collections.singletonList(rootStackNode) : Collections.emptyList(),
        requestContext.requestData.requestId, executionTimeInNanos, requestContext.requestData.toSourceInfo(), shouldTrace(requestContext, ioEvents), hasTraces,
        this.runtime.getInstanceId(), this.runtime.getInstanceName(), null,
        metadataProvider.createEntryPoint(requestContext), requestContext.remoteParentInfo.parentId);
  }

  private long resolveExecutionTime(final StackNodeResult filterResult, final RequestContext requestContext) {
    // When a filter result exists, its traceDataEnabled flag picks between the result's traceId
    // and the request data's own executionTimeInNanos.
    if (filterResult != null) {
      return filterResult.traceDataEnabled ? filterResult.traceId : requestContext.requestData.executionTimeInNanos;
    }
    return 0;
  }

  protected boolean shouldTrace(final RequestContext requestContext, final List<IOEvent> ioEvents) {
    // Checks run in a fixed order and the first decisive one wins: no configuration, a non-primary
    // context or disabled tracing give false; disabled resource filtering or a CUSTOM context give
    // true; after that, I/O events, static-resource URLs and text content types decide.
    if (tracesConfiguration == null) {
      return false;
    }

    // Only sync request capture has trace data available.
    if (!requestContext.contextType.primary) {
      return false;
    }

    if (!requestContext.isTraceEnabled) {
      return false;
    }

    // Shortcut if filtering is disabled
    if (!tracesConfiguration.filterResources) {
      return true;
    }

    if (requestContext.contextType == ContextType.CUSTOM) {
      return true;
    }

    // Cool if there are I/O events
    if (ioEvents != null && !ioEvents.isEmpty()) {
      return true;
    }

    // Example: with no I/O events, an HTTP request whose stripped, lowercased URL ends in ".png"
    // returns false, an HTTP request with content type "application/json" and a non-static URL
    // returns true, and non-HTTP request data returns false.
    if (requestContext.requestData instanceof HttpRequestData) {
      final HttpRequestData httpRequestData = (HttpRequestData) requestContext.requestData;
      // Lowercasing with Locale.ENGLISH makes the suffix checks case-insensitive whatever the
      // default locale, so ".PNG" matches ".png".
      final String lowercaseUri = UriUtils.stripUriPathParameters(httpRequestData.url.toLowerCase(Locale.ENGLISH));

      if (isStaticResource(lowercaseUri)) {
        return false;
      }

      if (isTextContentType(httpRequestData.contentType)) {
        return true;
      }
    }

    return false;
  }

  private boolean isStaticResource(String lowercaseUri) {
    // Only these six suffixes count as static; ".jpeg", for example, does not end with ".jpg" and
    // so is not matched.
    return lowercaseUri.endsWith(".css") ||
      lowercaseUri.endsWith(".js") ||
      lowercaseUri.endsWith(".png") ||
      lowercaseUri.endsWith(".jpg") ||
      lowercaseUri.endsWith(".gif") ||
      lowercaseUri.endsWith(".pdf");
  }

  private boolean isTextContentType(String contentType) {
    // A missing content type counts as text; the checks are case-sensitive substring matches, so
    // "text/html" and "application/json;charset=UTF-8" match while "image/png" does not.
    return contentType == null ||
      contentType.contains("xml") ||
      contentType.contains("htm") ||
      contentType.contains("json");
  }

  private LogData collectLogData(final RequestContext requestContext) {
    // The Pair is raw, so both sides are cast unchecked; a left value that is not a Long fails
    // with ClassCastException here.
    final Pair logData = this.logBookCollector.collectLogbookEntries(requestContext, this.logDataFilter);
    // The left value is the number of log statements seen, the kept entries included.
    return new LogData((Long) logData.getLeft(), (List) logData.getRight());
  }

  private List<AsyncTaskData> collectAsyncTasks(final RequestContext requestContext) {
    // Each task is converted on its own: an Exception from one conversion is logged and that task
    // is skipped, and a null result (no converter for its class) is dropped, so the other tasks
    // are still reported.
    final Collection<AsyncTask> tasks = requestContext.getElements(AsyncTask.class);
    final List<AsyncTaskData> result = new ArrayList<>(tasks.size());
    for (final AsyncTask task : tasks) {
      try {
        final AsyncTaskData asyncTaskPackage = this.asyncTaskConverters.convert(task, requestContext);
        if (asyncTaskPackage != null) {
          result.add(asyncTaskPackage);
        }
      } catch (Exception ex) {
        LOG.error("Error preparing AsyncTask " + task, ex);
      }
    }
    return result;
  }

  @Override
  public RequestDataWire toProtocolObject(RequestContext context) {
    return buildRequestData(context);
  }

}
