/*
 * Assembles the wire record of one request from log entries, ORM queries, IO queries plus remote
 * calls, captured exceptions and a call tree. The tree comes from the trace collector when the
 * request has one, otherwise from the IO query stacks, and may then pass through an optional
 * filter. Its timing and async flag also set the execution time. shouldTrace decides from
 * configuration, URL and content type whether the trace is flagged for sending. The optionally
 * injected collaborators may be null, and each use checks for that.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOProvider;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;
import com.talnolio.xrebel.sdk.protocol.StackInfo;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;
import com.talnolio.xrebel.sdk.protocol.ThrowableDataWire;
import com.talnolio.xrebel.sdk.toprotocol.RequestConverter;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.traces.TraceFilter;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Singleton
public class RequestDataConverter implements RequestConverter {

    private static final Logger log = LoggerFactory.getLogger("Updates");
    
    private final IOProvider ioProvider;
    private final TraceFilter traceService;
    private final XRebelRuntime runtime;
    private final RebelConfiguration configuration;

    private final IOQueryProtocolConverter ioQueryConverter;
    private final StackNodeConverter stackNodeConverter;
    private final HttpIOQueryConverter2 remoteCallConverter;
    private final ThrowableDataConverter throwableConverter;
    private final RequestTraceConverter ioTraceConverter;

    private final LogEntryExporter logEntryProvider;
    private final LogEntryProtocolConverter logConfig;
    
    /**
     * These four are injected only when a binding exists and otherwise stay null.
     */
    @Inject(optional=true) protected TraceResultFilter traceFilter;
    @Inject(optional=true) @Nullable protected TracesConfiguration tracesConfiguration;
    @Inject(optional=true) protected RemoteEventServiceClient remoteEventClient;
    @Inject(optional=true) protected ThrowableDataCollector exceptionCollector;
    
    @Inject
    public RequestDataConverter(IOProvider ioProvider, TraceFilter traceService, LogEntryExporter logEntryProvider,
            LogEntryProtocolConverter logConfig,
            IOQueryProtocolConverter ioQueryConverter, StackNodeConverter stackNodeConverter, 
            HttpIOQueryConverter2 remoteCallConverter,   
            ThrowableDataConverter throwableConverter, RequestTraceConverter ioTraceConverter,
            XRebelRuntime runtime, RebelConfiguration configuration) 
    {
        this.ioProvider = ioProvider;
        this.logEntryProvider = logEntryProvider;
        this.logConfig = logConfig;
        this.traceService = traceService;
        this.ioQueryConverter = ioQueryConverter;
        this.stackNodeConverter = stackNodeConverter;
        this.remoteCallConverter = remoteCallConverter;
        this.throwableConverter = throwableConverter;
        this.ioTraceConverter = ioTraceConverter;
        this.runtime = runtime;
        this.configuration = configuration;
    }

    public RequestDataWire convert(RequestContext context) {
        return this.buildRequestData(context, true);
    }

    /**
     * includeIORequests controls only whether remote calls are appended; IO queries are always
     * collected. A single trace result feeds the stack tree, the execution time and the async
     * flag.
     */
    public RequestDataWire buildRequestData(RequestContext context, boolean includeIORequests) {
        List<LogEntryData> logList = this.logEntryProvider.readEntries(context, logConfig);
        List<StackInfo> ormList = this.ioProvider.getOrmQueries(context);
        List<IOQueryData> ioList = this.collectIOQueries(context, includeIORequests);
    
        List<ThrowableDataWire> throwableList = null;
        if (this.exceptionCollector != null) {
            throwableList = this.exceptionCollector.collect(context, this.throwableConverter);
        }
        
        TraceResult result = this.resolveTraceResult(context);
        StackNodeData stackTrace = null;
        // A missing result, or one without a node, gives no stack tree, but the rest of the record
        // is still built.
        if (result != null && result.node != null) {
            stackTrace = this.stackNodeConverter.convert(result.node, context);
        }
        
        long executionTime = this.executionTime(result, context);
        boolean isAsync = result != null ? result.async : false;
        return this.createRequestData(context, logList, ioList, ormList, stackTrace, context.requestData.toSourceInfo(), throwableList, executionTime, isAsync);
    }

    private TraceResult resolveTraceResult(RequestContext context) {
        TraceResult result;
        // A request with a TraceContext collector uses the trace service's filtered trace.
        // Otherwise the tree is rebuilt from IO query stacks, which yields null when no query left
        // a frame.
        if (context.hasCollector(TraceContext.class)) {
            result = this.collectTrace(context);
        } else {
            result = this.ioTraceConverter.buildTraceResult(context);
        }
        
        // The optional filter receives whichever result was chosen, including null, and its return
        // value replaces it.
        if (traceFilter != null) {
            result = traceFilter.filter(result, context);
        }
        
        return result;
    }

    private List<IOQueryData> collectIOQueries(RequestContext context, boolean includeIORequests) {
        List<IOQueryData> ioList = this.ioProvider.getQueries(context, this.ioQueryConverter);
        // Remote calls are appended to the list the provider returned, so that list must accept
        // additions; a null list is returned unchanged.
        if (includeIORequests && ioList != null) {
            ioList.addAll(this.collectRemoteCalls(context));
        }
        return ioList;
    }

    /**
     * shouldTrace is evaluated here against the final IO list, after remote calls were appended.
     */
    protected RequestDataWire createRequestData(RequestContext context, 
            List<LogEntryData> logList, List<IOQueryData> ioList, List<StackInfo> ormList, StackNodeData stackTrace, 
            SourceInfo sourceInfo, List<ThrowableDataWire> throwableList, long executionTime, boolean isAsync) {
        return new RequestDataWire(context.requestData.start,
                throwableList,
                logList,
                ioList,
                ormList,
                stackTrace,
                context.requestData.requestId.toString(),
                executionTime,
                sourceInfo,
                this.shouldTrace(context, ioList),
                isAsync,
                runtime.getSpecificationVersion(),
                configuration.agentId,
                null);
    }
    
    private List<IOQueryData> collectRemoteCalls(RequestContext context) {
        if (remoteEventClient != null) {
            List remoteEventList = this.remoteEventClient.getRemoteCalls(context);

            log.info("Remote calls registered for {}:  {}", context.contextId, remoteEventList.size());
            
            return this.remoteCallConverter.convertAll(remoteEventList, context);
        } else {
            return Collections.emptyList();
        }
    }

    public TraceResult collectTrace(RequestContext context) {
        return this.traceService.filter(context);
    }

    private long executionTime(TraceResult result, RequestContext context) {
        if (result != null) {
            // Async traces report their own execution time; otherwise the request's nanosecond
            // time is used, and with no trace result the time is 0.
            return result.async ? result.executionTime : context.requestData.executionTimeInNanos;
        }else{
            return 0;
        }
    }

    /**
     * Returns whether we should send back trace to the server.
     * 
     * This method will return false if we're receiving a request for a static
     * resource, or the request content type is not something we know.
     * 
     * @param context
     *                the request data to be send to the server
     * @param ioList
     *                io requests to be sent to the server
     * @return true if the trace should be sent to the server
     */
    protected boolean shouldTrace(RequestContext context,
            List<IOQueryData> ioList) {
        // The checks run in order; a rule that returns true early (filtering off, or IO
        // queries) skips every later check.
        if (this.tracesConfiguration == null) {
            // no traces to send
            return false;
        }
        
        // These checks come before the filter setting, so they apply even when filtering is off.
        if (!context.contextType.primary) {
            return false;
        }

        if (!context.isTraceEnabled) {
            return false;
        }

        if (!this.tracesConfiguration.filterTraces) {
            // if not filtered, we always send trace
            return true;
        }

        // A request with IO queries is always traced when filtering is on.
        if (!CollectionUtils.isEmpty(ioList)) {
            return true;
        }
        
        // With filtering on and no IO queries, only HTTP requests can still qualify.
        if (!(context.requestData instanceof HttpRequestData)) {
            return false;
        }

        HttpRequestData request = (HttpRequestData) context.requestData;

        // Lowercasing with a fixed English locale makes the static-resource suffix checks
        // case-insensitive whatever the default locale is.
        String url = PathNormalizer.normalizePath(request.url.toLowerCase(Locale.ENGLISH));

        if (this.isStaticResource(url)) {
            return false;
        }

        if (isTextualContentType(request.contentType)) {
            return true;
        }

        return false;
    }

    private boolean isStaticResource(String url) {
        // Six fixed extensions count as static; any other URL goes on to the content type check.
        return url.endsWith(".css") || url.endsWith(".js") || url.endsWith(".png") ||
        url.endsWith(".jpg") || url.endsWith(".gif") || url.endsWith(".pdf");
    }

    private boolean isTextualContentType(String contentType) {
        // A missing content type counts as textual; otherwise substrings are matched, so
        // "application/json; charset=UTF-8" and "text/html" qualify while "image/png" does not.
        return contentType == null || 
                contentType.contains("xml") || 
                contentType.contains("htm") || 
                contentType.contains("json");
    }

    @Override
    public Object toProtocolObject(RequestContext requestData) {
        return this.convert(requestData);
    }
}
