/*
 * Records call traces for each thread. startTrace builds a CallTraceTree and TraceContext for a
 * request, keeps the context in a thread local and registers a collector for it on the request;
 * the static push and pop, reached through the INSTANCE the constructor sets, open and close
 * method nodes in the current thread's tree. A trace finishes only when it is ending and the tree
 * is back at its root; then the thread local is cleared, the sink is stopped and, for non-async
 * contexts, a filter task is submitted whose Future is stored on the context. The constructor must
 * run before push, pop or startTrace, because they depend on INSTANCE and timeProviderType.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.BusyLoopTimeProvider;
import com.talnolio.xrebel.DisabledTimeProvider;
import com.talnolio.xrebel.SleepLoopTimeProvider;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.TraceEnablementChecker;
import com.talnolio.xrebel.logging.LoggingFunction;
import com.talnolio.xrebel.remote.EmptyRemoteTraces;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.remote.RemoteTraces;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.time.NanoTime;
import com.talnolio.xrebel.sdk.time.TimeProvider;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.traces.StackNodeFilterResult;
import com.talnolio.xrebel.traces.TraceContextCollector;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.traces.filter.TopMethodModule;
import com.talnolio.xrebel.traces.filter.TraceFilterTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@Singleton
public class TraceLog {

  /**
   * Holds at most one active trace per thread; startTrace sets it, and stopTraceImpl or cleanup
   * removes it.
   */
  private static final ThreadLocal<TraceContext> callStack = new ThreadLocal<TraceContext>();

  private static final Logger logger = LoggerFactory.getLogger("Trace");

  private static final LoggingFunction traceLog = LoggingFunction.forTrace(logger);
  private static final LoggingFunction infoLog = LoggingFunction.forInfo(logger);

  /**
   * Written by the constructor and volatile, so the static push and pop on other threads see the
   * constructed instance.
   */
  private static volatile TraceLog INSTANCE;

  private final TopMethodModule topMethods;

  private final TracesConfiguration config;

  private final TraceEnablementChecker traceEnablement;

  private final XRebelExecutorService executor;

  /**
   * A static copy of the configured type, because the static createTimeProvider cannot read the
   * instance config.
   */
  private static volatile TracesConfiguration.TimeProviderType timeProviderType;

  @Nullable
  private final RemoteEventServiceClient remoteEventServiceClient;

  @Inject
  public TraceLog(
          TracesConfiguration config,
          TopMethodModule topMethods,
          @Named("default") XRebelExecutorService executor,
          TraceEnablementChecker traceEnablement,
          Optional<RemoteEventServiceClient> remoteEventServiceClient) {
    this.config = config;
    this.traceEnablement = traceEnablement;
    this.topMethods = topMethods;
    this.executor = executor;
    // Stored as nullable; filterContext checks it for null before fetching remote traces.
    this.remoteEventServiceClient = remoteEventServiceClient.b_2();

    // Global timers are configured once here; nano needs no setup, and any other value falls
    // through without a log line.
    switch (config.timeProviderType) {
      case busy:
        BusyLoopTimeProvider.configure();
        logger.info("Using busy loop timer");
        break;
      case sleep:
        SleepLoopTimeProvider.configure(config.sleepTime);
        logger.info("Using sleep loop timer with sleep time " + config.sleepTime + "ns");
        break;
      case nano:
        logger.info("Using nanoTime directly");
        break;
    }

    INSTANCE = this;
    timeProviderType = config.timeProviderType;
  }

  /**
   * All exceptions are swallowed, including a NullPointerException if INSTANCE is not yet set, and
   * the result is null; they are logged only at trace level.
   */
  public static TraceContext push(long time) {
    try {
      return INSTANCE.pushImpl(time);
    } catch (Exception e) {
      if (logger.isTraceEnabled()) {
        logger.trace("Failed to push: " + e, e);
      }
    }
    return null;
  }

  public static void pop(long time, TraceContext ctx) {
    try {
      INSTANCE.popImpl(time, ctx);
    } catch (Exception e) {
      if (logger.isTraceEnabled()) {
        logger.trace("Failed to pop: " + e, e);
      }
    }
  }

  private TraceContext pushImpl(long time) {
    TraceContext ctx = callStack.get();
    // A null return means the thread is not tracing or its trace is ending, and the matching pop
    // then does nothing.
    if (ctx == null || ctx.ending()) {
      return null;
    }
    try {
      // If startMethod fails, the context is still returned, so the caller's pop runs against it
      // as usual.
      ctx.traceTree.startMethod(time);
    } catch (Exception e) {
      logger.error("push failed", e);
    }
    return ctx;
  }

  public TraceContext startTrace(final RequestContext parentContextFinal, RootMethodInfo root) {
    if (parentContextFinal == null) {
      return null;
    }

    if (!config.enabled) {
      return null;
    }

    // With trace data off, the tree is still built but timed by a DisabledTimeProvider.
    final boolean traceDataEnabled = this.isTraceDataEnabled(parentContextFinal);
    TimeProvider timeProvider = traceDataEnabled ? createTimeProvider() : new DisabledTimeProvider();

    final CallTraceTree stack = new CallTraceTree(root, timeProvider, config.maxTraceNodes, topMethods.getTopMethodCounter());
    // Logs at info level when the request has tracing enabled and at trace level otherwise.
    getContextLogger(parentContextFinal).log("Started tracing {}: {}", stack.traceId, root.name);

    // The supplier defers building the TraceContext to CurrentSinks; if start returns null, the
    // thread local stays unset and null is returned.
    final TraceContext traceContext = CurrentSinks.start(ContextType.TRACE, new Supplier<TraceContext>() {
      @Override
      public TraceContext get() {
        return new TraceContext(stack, parentContextFinal, traceDataEnabled);
      }
    });

    if (traceContext == null) {
      logger.warn("Failed to start tracecontext: {}", stack.traceId);
    } else {
      callStack.set(traceContext);
      parentContextFinal.getCollector(TraceContext.class,
              new LazyInitializeCollector<>(new Callable<Collector<TraceContext>>() {
                @Override
                public Collector<TraceContext> call() {
                  return new TraceContextCollector(traceContext);
                }
              })
      );
    }
    return traceContext;
  }

  private static LoggingFunction getContextLogger(CollectorContext ctx) {
    return ctx.isTraceEnabled ? infoLog : traceLog;
  }

  private boolean isTraceDataEnabled(CollectorContext ctx) {
    return ctx.isTraceEnabled && traceEnablement.isEnabled();
  }

  /**
   * Marks the context as ending. If methods are still open, stopTraceImpl returns early and the
   * pop that closes the last method finishes the trace through ctx.ending().
   */
  public void stopTrace() {
    TraceContext ctx = callStack.get();
    if (ctx == null) {
      logger.warn("Stopping trace without start event");
      return;
    }
    ctx.end();
    stopTraceImpl(ctx);
  }

  public CallTraceTree getTraceTree() {
    TraceContext ctx = callStack.get();
    if (ctx != null) {
      return ctx.traceTree;
    }
    return null;
  }

  public void stopTraceImpl(TraceContext ctx) {
    CallTraceTree stack = ctx.traceTree;

    if (stack.current != stack.root) {
      return; // Trace not ended until the last open method gets closed
    }
    stack.endTrace();
    // Integer division by 1,000,000, so an execution time of 2,500,000 is logged as 2.
    getContextLogger(ctx.primaryContext).log("Trace {} ended, took {}", stack.traceId, stack.root.getExecutionTime() / 1000000L);
    callStack.remove();
    CurrentSinks.stop(ctx);
    // Async contexts are not filtered here, only in the other steps.
    if (!ctx.async) {
      filterContext(ctx);
    }
    if (stack.countMethods) {
      topMethods.countMethods(stack);
    }
  }

  public void filterContext(TraceContext ctx) {
    // Without a remote client, filtering runs against EmptyRemoteTraces.
    filterContext(ctx, remoteEventServiceClient != null ?
            remoteEventServiceClient.fetchTraces(ctx.primaryContext) : new EmptyRemoteTraces());
  }

  public void filterContext(TraceContext ctx, RemoteTraces remoteTraces) {
    TraceFilterTask sync = new TraceFilterTask(ctx, config, remoteTraces);
    // Filtering runs on the shared executor, and finish attaches its Future to the context.
    finish(ctx, executor.getExecutorService().submit(sync));
  }

  private void popImpl(long methodEndTime, TraceContext ctx) {
    if (ctx == null) {
      return;
    }
    // An invalid context is cleaned up rather than closed, so no method end is recorded.
    if (!ctx.valid()) {
      cleanup(ctx);
      return;
    }

    ctx.traceTree.endMethod(methodEndTime);

    // This is how a trace that stopTrace marked as ending completes once its last open method
    // closes.
    if (ctx.ending()) {
      stopTraceImpl(ctx);
    }
  }

  /**
   * This method is responsible for cleaning up if valid() returns false.
   * To make sure the threadlocal is not used again and leak is not created.
   */
  private void cleanup(TraceContext ctx) {
    // Skipped when the context already reports itself clean, so the thread local is removed only
    // for an unfinished stack.
    if (!ctx.isClean()) {
      callStack.remove();
      ctx.cleanup(); // Unfinished trace stack, let's clean it up
    }
  }

  private static TimeProvider createTimeProvider() {
    switch (timeProviderType) {
      case busy:
        return new BusyLoopTimeProvider();
      case sleep:
        return new SleepLoopTimeProvider();
      case nano:
        return new NanoTime();
      default:
        // Reached for any type not listed above.
        throw new IllegalStateException("Invalid time provider");
    }
  }

  private static void finish(TraceContext sync, Future<StackNodeFilterResult> future) {
    // Synchronizing on the context lets only the first Future be kept, and notifyAll wakes threads
    // waiting on the context's monitor for it.
    synchronized (sync) {
      if (sync.stackNodeFilter == null) {
        sync.stackNodeFilter = future;
      }
      sync.notifyAll();
    }
  }
}
