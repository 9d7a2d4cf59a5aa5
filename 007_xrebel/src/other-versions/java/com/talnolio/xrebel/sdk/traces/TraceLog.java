/*
 * Tracks trace state per thread in a ThreadLocal of TraceContext and feeds method entry and exit
 * times into that context's CallTraceTreeImpl. startTrace builds the tree and context, registers
 * the context with CurrentSinks and the collector context, and stores it for the thread. The
 * static push and pop forward to the most recently constructed instance and swallow exceptions, so
 * before construction they return null or do nothing. When stopTrace, or a pop on an ending
 * context, finds the tree back at its root, the trace is ended and the thread-local is cleared.
 * For non-async contexts, a trace filter is then submitted to the executor and its Future is
 * handed to the context.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.remote.NullRemoteTraceSink;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.remote.IoTimeCalculator;
import com.talnolio.xrebel.sdk.LoggingFunction;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.sdk.util.Ref;
import com.talnolio.xrebel.settings.TraceEnablementChecker;
import com.talnolio.xrebel.traces.TraceCollector;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.filter.CallTraceDataBuilder;
import com.talnolio.xrebel.traces.filter.StackNodeBuilder;
import com.talnolio.xrebel.traces.filter.TopMethodModule;
import com.talnolio.xrebel.traces.filter.TraceResult;
import com.talnolio.xrebel.traces.time.NullTimeProvider;
import com.talnolio.xrebel.traces.time.TimeProviderFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Keeps track of the current method call stack per thread and records it into a trace tree.
 *
 */
@Singleton
public class TraceLog {

	/**
	 * Passed by TracesModule as the argument to the blacklist load.
	 */
	public static final long LIVE_PRUNING_OFF = -1;

	/**
	 * Holds the trace in progress on each thread; set by startTrace and removed when the trace
	 * ends at its root or an invalid context is cleaned up.
	 */
	private static final ThreadLocal<TraceContext> callStack = new ThreadLocal<TraceContext>();

	private static final Logger logger = LoggerFactory.getLogger("Trace");

	private static final LoggingFunction traceLog = LoggingFunction.trace(logger);

	private static final LoggingFunction infoLog = LoggingFunction.info(logger);

	/**
	 * Volatile because the constructor publishes itself here for static push and pop calls on any
	 * thread; each new construction replaces the previous instance.
	 */
	private static volatile TraceLog INSTANCE;

	private final XRebelExecutorService executor;

	private final TimeProviderFactory timeProviderFactory;

	private final TopMethodModule topMethods;

	private final TracesConfiguration config;

	private final TraceEnablementChecker traceEnablement;

	@Inject(optional = true)
	private RemoteEventServiceClient remoteServiceClient;

	@Inject
	public TraceLog(TracesConfiguration conf, Reporting reporting, XRebelExecutorService executor,
			TraceEnablementChecker traceEnablement) {
		this.executor = executor;
		this.config = conf;
		this.traceEnablement = traceEnablement;
		// Building the factory runs one provider through start and stop, so a failing time
		// provider type fails here at construction rather than in the middle of a trace.
		this.timeProviderFactory = TraceLog.createTimeProviderFactory(conf.timeProviderType);
		this.topMethods = new TopMethodModule(reporting, conf);
		INSTANCE = this;
	}

	public static TraceLog getInstance() {
		return INSTANCE;
	}

	public static boolean isInitialized() {
		return INSTANCE != null;
	}

	/**
	 * Pushes method call to stack.
	 */
	public static TraceContext push(long time) {
		// Any exception, including a null INSTANCE, is logged at trace level and turned into a
		// null return, so it is not thrown into the instrumented caller.
		try {
			return INSTANCE.pushImpl(time);
		} catch (Exception x) {
			if (logger.isTraceEnabled()) {
				logger.trace("Failed to push: " + x, x);
			}
			return null;
		}
	}

	/**
	 * Pops method call from stack.
	 */
	public static void pop(long time, TraceContext context) {
		try {
			INSTANCE.popImpl(time, context);
		} catch (Exception x) {
			if (logger.isTraceEnabled()) {
				logger.trace("Failed to pop: " + x, x);
			}
		}
	}

	/**
	 * Pops method call from stack.
	 */
	public static void pop(long time) {
		// Uses the thread's current context; with no active trace this is null and popImpl returns
		// at once.
		pop(time, callStack.get());
	}

	private TraceContext pushImpl(long time) {
		final TraceContext context = callStack.get();
		// A method is recorded only while a context exists and is not ending; otherwise null is
		// returned, and a later pop with that null does nothing. The context is still returned if
		// startMethod threw.
		if (context != null && !context.ending()) {
			try {
				context.traceTree.startMethod(time);
			} catch (Exception e) {
				logger.error("push failed", e);
			}
			return context;
		}
		return null;
	}

	public TraceContext startTrace(final CollectorContext collectorContext, RootMethodInfo root, long startTime) {
		// Yields null when there is no collector context or tracing is disabled in the
		// configuration.
		if (collectorContext == null || !config.enabled) {
			return null;
		}

		final boolean traceDataEnabled = isTraceDataEnabled(collectorContext);
		// Without trace data, the tree is still built but is timed through NullTimeProvider
		// instead of a provider from the factory.
		TimeProvider timeProvider = traceDataEnabled ? timeProviderFactory.createTimeProvider() : new NullTimeProvider();

		final CallTraceTreeImpl trace = new CallTraceTreeImpl(root, timeProvider, startTime, topMethods.shouldCountMethods());
		getContextLogger(collectorContext).log("Started tracing {}: {}", trace.traceId, root.methodName);

		// A null context from CurrentSinks is only logged and returned; the thread-local and
		// collector are left untouched.
		final TraceContext traceContext = CurrentSinks.start(ContextType.TRACE, new Supplier<TraceContext>() {
			@Override
			public TraceContext get() {
				return new TraceContext(trace, collectorContext, traceDataEnabled);
			}
		});
		if (traceContext == null) {
			logger.error("Failed to start tracecontext: {}", trace.traceId);
		} else {
			callStack.set(traceContext);
			// The collector ref builds a TraceCollector around this context on demand and always
			// reports itself initialized.
			collectorContext.getCollector(TraceContext.class, new Ref<Collector<TraceContext>>() {

				@Override
				public TraceCollector get() {
					return new TraceCollector(traceContext);
				}

				@Override
				public boolean isInitialized() {
					return true;
				}
			});
		}
		return traceContext;
	}

	private static LoggingFunction getContextLogger(CollectorContext collectorContext) {
		// Traces where the collector context has tracing enabled are logged at info level; all
		// others are logged at trace level.
		return collectorContext.isTraceEnabled ? infoLog : traceLog;
	}

	private boolean isTraceDataEnabled(final CollectorContext collectorContext) {
		// Requires the context's trace flag plus either the global check or the remote trace flag;
		// e.g. isTraceEnabled true, global false and remote true gives true, while isTraceEnabled
		// false always gives false.
		return collectorContext.isTraceEnabled && (traceEnablement.isTraceDataEnabled() || collectorContext.remoteInfo.traceEnabled);
	}

	public TraceContext startTrace(RootMethodInfo root) {
		return startTrace(CurrentSinks.getPrimaryContext(), root);
	}

	public TraceContext startTrace(CollectorContext context, RootMethodInfo root) {
		return startTrace(context, root, config.defaultTimestamp);
	}

	/**
	 * Stops the current trace. Doesn't do anything if it's not ended with corresponding #popImpl.
	 */
	public void stopTrace() {
		// end() marks the context as ending; if nested methods are still open, stopTraceImpl
		// returns early and the pop that reaches the root finishes the trace.
		TraceContext context = callStack.get();

		if (context == null) {
			logger.warn("Stopping trace without start event");
			return;
		}

		context.end();
		stopTraceImpl(context);
	}

	/**
	 * @return Current CallTraceTree for the current thread, or null
	 */
	public CallTraceTreeImpl getTraceTree() {
		final TraceContext traceContext = callStack.get();

		return traceContext != null ? traceContext.traceTree : null;
	}

	/**
	 * Called when root trace node ends
	 */
	private void stopTraceImpl(final TraceContext traceContext) {
		final CallTraceTreeImpl trace = traceContext.traceTree;

		// While nested methods are still open, the trace stays attached to the thread and nothing
		// is submitted.
		if (trace.current != trace.root) {
			// not yet back at the root node
			return;
		}

		trace.endTrace();
		getContextLogger(traceContext.primaryContext).log("Trace {} ended, took {}",
			trace.traceId, trace.root.getExecutionTime() / 1000000);
		// The thread-local is cleared before the sinks stop and the filter is submitted, so a
		// later push on this thread sees no context.
		callStack.remove();

		CurrentSinks.stop(traceContext);

		// Async contexts skip building the filter, so no Future is handed to them here.
		if (!traceContext.async) {
			// Without a remote client, NullRemoteTraceSink serves as the IoTimeCalculator.
			IoTimeCalculator napProvider = remoteServiceClient != null ? remoteServiceClient.getIoTimeCalculator(traceContext.primaryContext) : new NullRemoteTraceSink();

			Callable<TraceResult> traceFilter = new StackNodeBuilder(trace, config, napProvider);

			// When the remote info reports XRebel as configured, the StackNodeBuilder is wrapped
			// so that the submitted task chains both builders.
			if (traceContext.primaryContext.remoteInfo.xrebelConfigured()) {
				traceFilter = new CallTraceDataBuilder(traceFilter, trace, config, napProvider);
			}

			finish(traceContext, executor.getExecutor().submit(traceFilter));
		}

		// Top methods are collected for counted traces whether or not the context is async.
		if (trace.countMethods) {
			topMethods.collectTopMethods(trace, executor);
		}
	}

	/**
	 * Pops method call from stack.
	 */
	private void popImpl(long time, TraceContext context) {
		if (context == null) {
			return;
		}
		// An invalid context is cleaned up instead of having its method end recorded.
		if (!context.valid()) {
			cleanup(context);
			return;
		}
		context.traceTree.endMethod(time);
		// After the method is closed, an ending context is passed on; stopTraceImpl completes it
		// only if this pop brought the tree back to its root.
		if (context.ending()) {
			stopTraceImpl(context);
		}
	}

	private void cleanup(TraceContext traceContext) {
		// Skipped when the context already reports itself clean, so repeated invalid pops do not
		// clean up again.
		if (!traceContext.isClean()) {
			callStack.remove();
			traceContext.cleanup();
		}
	}

	public static void finish(TraceContext context, Future<TraceResult> traceResult) {
		// The Future is stored under the context's monitor, and any thread waiting on that context
		// is woken.
		synchronized (context) {
			context.stackNodeFilter = traceResult;
			context.notifyAll();
		}
	}

	private static TimeProviderFactory createTimeProviderFactory(String timeProviderType) {
		TimeProviderFactory factory = new TimeProviderFactory(timeProviderType);
		TimeProvider testProvider = factory.createTimeProvider();
		testProvider.start();
		testProvider.stop();
		return factory;
	}

}
