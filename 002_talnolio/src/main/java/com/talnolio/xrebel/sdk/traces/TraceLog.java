/*
 * Records per-thread method call trees. startTrace creates a CallTraceTree and a TraceContext,
 * registers the context with CurrentSinks and stores it in a thread-local. Instrumented code then
 * calls the static push and pop around each method; these forward to the single instance and
 * record method start and end in that tree. stopTrace marks the context as ending. The trace is
 * finished only when the tree's stack depth is zero, either at once or at a later pop. Finishing
 * clears the thread-local and stops the sink, and for non-async contexts it submits a
 * TraceTreeBuilder whose future is handed to the context through finish; filterContext does the
 * same build for async contexts later.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.remote.ExecutionTimeProvider;
import com.talnolio.xrebel.remote.NullExecutionTimeProvider;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.traces.SingleTraceContextCollector;
import com.talnolio.xrebel.traces.StackNodeResult;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.filter.TopMethodModule;
import com.talnolio.xrebel.traces.filter.TraceTreeBuilder;
import com.talnolio.xrebel.traces.time.TimeProviderFactory;
import com.talnolio.xrebel.traces.time.ZeroTimeProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@Singleton
public class TraceLog {

	public static final long LIVE_PRUNING_OFF = -1;

	/**
	 * Holds the current thread's trace context. startTrace sets it, and it is removed when the
	 * trace finishes or a stale context is cleaned up, so push and pop on threads with no trace do
	 * nothing.
	 */
	private static final ThreadLocal<TraceContext> callStack = new ThreadLocal<TraceContext>();

	private static final Logger logger = LoggerFactory.getLogger("Trace");

	/**
	 * Set by the constructor so the static push and pop can reach the injected instance; volatile
	 * so threads other than the constructing one see the assignment.
	 */
	private static volatile TraceLog INSTANCE = null;

	private final XRebelExecutorService executor;
	private final TimeProviderFactory timeProviderFactory;
	private TopMethodModule topMethods;
	private final TracesConfiguration config;

	@Inject(optional = true)
	private RemoteEventServiceClient remoteServiceClient;

	@Inject
	public TraceLog(TracesConfiguration config, Reporting reporting, XRebelExecutorService executor) {
		this.executor = executor;
		this.config = config;
		// The factory is probed once here, by starting and stopping one provider, before any trace
		// uses it.
		this.timeProviderFactory = createTimeProviderFactory(config.timeProvider.name());
		this.topMethods = new TopMethodModule(reporting, config);
		// Makes this object the target of the static entry points; a later construction would
		// replace it.
		TraceLog.INSTANCE = this;
	}

	public static TraceLog getInstance() {
		return INSTANCE;
	}

	public static boolean isInitialized() {
		return INSTANCE != null;
	}

	/**
	 * Any exception is swallowed and logged only at trace level, so the instrumented method keeps
	 * running and gets null. This includes a NullPointerException when no instance has been
	 * constructed yet.
	 */
	public static TraceContext push(long methodId) {
		try {
			return INSTANCE.pushImpl(methodId);
		}
		catch (Exception e) {
			if (TraceLog.logger.isTraceEnabled()) {
				TraceLog.logger.trace("Failed to push: " + e, e);
			}
		}
		return null;
	}

	public static void pop(long methodId, TraceContext ctx) {
		try {
			INSTANCE.popImpl(methodId, ctx);
		}
		catch (Exception e) {
			if (TraceLog.logger.isTraceEnabled()) {
				TraceLog.logger.trace("Failed to pop: " + e, e);
			}
		}
	}

	/**
	 * Uses the current thread's context; when no trace is active that is null and popImpl returns
	 * at once.
	 */
	public static void pop(long methodId) {
		pop(methodId, callStack.get());
	}

	private TraceContext pushImpl(long methodId) {
		final TraceContext context = callStack.get();
		// With no trace on this thread, or after stopTrace was called, the method is not recorded;
		// null is returned, so the matching pop does nothing.
		if (context == null || context.ending()) {
			return null;
		}
		// An error from the tree is logged, but the context is still returned so the matching pop
		// still runs.
		try {
			context.traceTree.startMethod(methodId);
		}
		catch (Exception e) {
			TraceLog.logger.error("push failed", e);
		}
		return context;
	}

	public TraceContext startTrace(final RequestContext collectorContext, RootMethodInfo info, long prunningThreshold) {
		if (collectorContext == null) {
			return null;
		}

		// When tracing is disabled for the request, a ZeroTimeProvider is used, so the tree is
		// still built but no real timing is taken.
		final TimeProvider provider =
				collectorContext.isTraceEnabled
						? this.timeProviderFactory.createProvider()
						: new ZeroTimeProvider();

		final CallTraceTree trace =
				new CallTraceTree(info, provider, prunningThreshold, this.topMethods.shouldSample());

		TraceLog.logger.log(
				collectorContext.isTraceEnabled ? Logger.Level.INFO : Logger.Level.TRACE,
				"Started tracing {}: {}",
				trace.traceId,
				info.methodName);

		// The supplier creates the context only inside CurrentSinks.start. A null result is logged
		// and returned to the caller, and the thread-local is left untouched.
		final TraceContext traceContext = CurrentSinks.start(
				ContextType.TRACE,
				new Supplier<TraceContext>() {
					@Override public TraceContext get() {
						return new TraceContext(trace, collectorContext, collectorContext.isTraceEnabled);
					}
				});
		if (traceContext == null) {
			TraceLog.logger.error("Failed to start tracecontext: {}", trace.traceId);
		}
		else {
			TraceLog.callStack.set(traceContext);
			// Registers, on the request, a collector for TraceContext that is built only on first
			// use and wraps just this context.
			collectorContext.getCollector(TraceContext.class, new LazyInitializeCollector<TraceContext>(new Callable<Collector<TraceContext>>() {
				@Override public Collector<TraceContext> call() { return new SingleTraceContextCollector(traceContext); }
			}));
		}

		return traceContext;
	}

	public TraceContext startTrace(RootMethodInfo info) {
		return this.startTrace(CurrentSinks.getPrimaryContext(), info);
	}

	public TraceContext startTrace(RequestContext collectorContext, RootMethodInfo info) {
		return this.startTrace(collectorContext, info, this.config.pruningThreshold);
	}

	public void stopTrace() {
		final TraceContext ctx = callStack.get();
		if (ctx == null) {
			TraceLog.logger.warn("Stopping trace without start event");
			return;
		}
		// end() comes before stopTraceImpl; pushImpl and popImpl consult ctx.ending() to stop
		// recording and to retry the finish.
		ctx.end();
		this.stopTraceImpl(ctx);
	}

	/**
	 * Returns the current thread's tree, or null when no trace is active.
	 */
	public CallTraceTree getTraceTree() {
		final TraceContext ctx = callStack.get();
		if (ctx != null) {
			return ctx.traceTree;
		}
		return null;
	}

	private void stopTraceImpl(TraceContext ctx) {
		final CallTraceTree traceTree = ctx.traceTree;
		// Only finish once every entered method has exited; otherwise a later pop calls this again.
		if (traceTree.stackDepth > 0) {
			return;
		}

		traceTree.endTrace();

		// Integer division truncates, so a root execution time of 2,500,000 is logged as 2.
		TraceLog.logger.log(
				ctx.primaryContext.isTraceEnabled ? Logger.Level.INFO : Logger.Level.TRACE,
				"Trace {} ended, took {}",
				traceTree.traceId,
				traceTree.root.getExecutionTime() / 1_000_000);
		// The thread-local is removed before the sink stops, so later push calls on this thread
		// find no context.
		callStack.remove();

		CurrentSinks.stop(ctx);

		if (!ctx.async) {
			// Without a remote service client, the builder gets a NullExecutionTimeProvider.
			final ExecutionTimeProvider timeProvider = this.remoteServiceClient != null
					? this.remoteServiceClient.getExecutionTimeProvider(ctx.primaryContext)
					: new NullExecutionTimeProvider();
			Callable<StackNodeResult> collectorTask = new TraceTreeBuilder(ctx, this.config, timeProvider);

			// The tree is built on the executor; finish stores the resulting future in the
			// context.
			finish(ctx, this.executor.getExecutor().submit(collectorTask));
		}
		// Method counting is reported whether or not the context is async.
		if (traceTree.countMethods) {
			this.topMethods.reportAsync(traceTree, this.executor);
		}
	}

	/**
	 * Builds the result of a trace that stopTraceImpl left unbuilt (async contexts, whose trace is
	 * built when their request is finished).
	 */
	public void filterContext(TraceContext ctx) {
		final ExecutionTimeProvider timeProvider = this.remoteServiceClient != null
				? this.remoteServiceClient.getExecutionTimeProvider(ctx.primaryContext)
				: new NullExecutionTimeProvider();
		finish(ctx, this.executor.getExecutor().submit(new TraceTreeBuilder(ctx, this.config, timeProvider)));
	}

	/**
	 * An invalid context is cleaned up instead of updated. Otherwise the method end is recorded,
	 * and if stopTrace already ran, the finish is tried again; it goes through once the depth
	 * reaches zero.
	 */
	private void popImpl(long methodId, TraceContext ctx) {
		if (ctx == null) {
			return;
		}

		if (!ctx.valid()) {
			this.cleanup(ctx);
			return;
		}

		ctx.traceTree.endMethod(methodId);

		if (ctx.ending()) {
			this.stopTraceImpl(ctx);
		}
	}

	private void cleanup(TraceContext ctx) {
		// The isClean check means repeated pops on an invalid context clear the thread-local and
		// the context only once.
		if (!ctx.isClean()) {
			callStack.remove();
			ctx.cleanup();
		}
	}

	/**
	 * The future is assigned under the context's monitor, and every thread waiting on that monitor
	 * is woken after the assignment.
	 */
	public static void finish(TraceContext ctx, Future<StackNodeResult> future) {
		synchronized (ctx) {
			ctx.stackNodeFilter = future;
			ctx.notifyAll();
		}
	}

	/**
	 * Because a provider is started and stopped here, a named provider that throws on start or
	 * stop fails the TraceLog constructor instead of a traced request.
	 */
	private static TimeProviderFactory createTimeProviderFactory(String providerName) {
		final TimeProviderFactory factory = new TimeProviderFactory(providerName);
		final TimeProvider provider = factory.createProvider();
		provider.start();
		provider.stop();
		return factory;
	}

}
