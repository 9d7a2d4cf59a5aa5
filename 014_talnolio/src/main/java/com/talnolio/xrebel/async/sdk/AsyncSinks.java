/*
 * Static entry points that let instrumented code open and close asynchronous request contexts tied
 * to fork and join points. The injector-built singleton stores itself in INSTANCE, and every
 * static method except stopAsync does nothing or returns null until that has happened. startAsync
 * opens an ASYNC context on a thread that has no primary context, starts its trace and registers
 * it with the fork service. stopAsync closes the context, joins it to a join point on the thread
 * that is still running, and finishes it once all its parents have stopped.
 */
package com.talnolio.xrebel.async.sdk;

import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.async.AsyncForkService;
import com.talnolio.xrebel.async.AsyncRequestData;
import com.talnolio.xrebel.async.AsyncTimeoutService;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.traces.SingleTraceContextCollector;

@Singleton
public class AsyncSinks {

  private static final Logger log = LoggerFactory.getLogger("Async");

  /**
   * Volatile, so threads other than the one running the constructor see the instance once it is
   * set.
   */
  private static volatile AsyncSinks INSTANCE;
  private final RequestFinisher requestFinisher;

  private final TraceLog traceLog;
  private final AsyncTimeoutService timeoutService;
  private final AsyncForkService forkService;

  @Inject
  public AsyncSinks(RequestFinisher requestFinisher, TraceLog traceLog, AsyncForkService forkService, AsyncTimeoutService timeoutService) {
    this.requestFinisher = requestFinisher;
    this.traceLog = traceLog;
    this.forkService = forkService;
    this.timeoutService = timeoutService;
    INSTANCE = this;
  }

  public static AsyncConnectionPoint createForkPoint(String title) {
    if (INSTANCE == null) return null;
    return INSTANCE.forkService.createForkPoint(title);
  }

  /**
   * Starts an asynchronous context for the given fork point.
   *
   * @return the started context, or null if no context was started.
   */
  public static AsyncContext startAsync(final AsyncConnectionPoint forkPoint, final RootMethodInfo rootMethodInfo) {
    if (INSTANCE == null || forkPoint == null) {
      return null;
    }
    try {
      // A fork point whose context is gone yields no async context.
      final RequestContext forkContext = forkPoint.contextRef.get();
      if (forkContext == null) return null;
      // Nothing is started when the forking request and all of its ancestors have already stopped.
      if (forkContext.isStopped() && forkContext.allParentsStopped()) {
        return null;
      }
      // A thread already inside a request keeps that context, and nothing new is started.
      if (CurrentSinks.getPrimaryContext() != null) {
        return null;
      }
      AsyncConnectionPoint wrappingOrigin = INSTANCE.forkService.getCurrentJoinPoint();
      RequestContext wrappingContext = null;
      if (wrappingOrigin != null) {
        wrappingContext = wrappingOrigin.contextRef.get();
      }
      // The parent is the context of this thread's current join point while that context is still
      // running, else the forking context. For example, a fork from request A that runs inside the
      // still-open request B is parented to B.
      RequestContext parentContext = forkContext;
      if (wrappingContext != null && !wrappingContext.isStopped()) parentContext = wrappingContext;
      final RequestContext finalParent = parentContext;
      AsyncContext context = CurrentSinks.start(ContextType.ASYNC, new Supplier<AsyncContext>() {
        @Override
        public AsyncContext get() {
          return new AsyncContext(forkContext, finalParent, forkPoint, wrappingOrigin, rootMethodInfo);
        }
      });
      // A null from CurrentSinks.start means no context was opened, so no trace or fork
      // registration follows.
      if (context == null) return null;
      log.trace("Started context ASYNC #{} with parent: #{}", context.contextId, context.parentContext.contextId);
      TraceContext traceContext = INSTANCE.traceLog.startTrace(context, rootMethodInfo);
      if (traceContext != null) {
        traceContext.async = true;
      }
      INSTANCE.forkService.onAsyncStart(context);

      // the parent chain has already finished, so this context has to be timed out on its own
      if (finalParent.isStopped() && finalParent.allParentsStopped()) {
        INSTANCE.timeoutService.scheduleTimeout(context);
      }

      return context;
    } catch (Exception e) {
      log.error("Failed to start async context", e);
      return null;
    }
  }

  public static void stopAsync(AsyncContext context) {
    if (context == null) {
      return;
    }
    // The context, its trace and any pending timeout are all stopped before the join check.
    CurrentSinks.stop(context);
    INSTANCE.traceLog.stopTrace();
    INSTANCE.timeoutService.cancelTimeout(context);
    AsyncConnectionPoint existingJoinPoint = INSTANCE.forkService.getCurrentJoinPoint();
    if (existingJoinPoint != null) {
      RequestContext existingJoinContext = existingJoinPoint.contextRef.get();
      // Only a join point whose context is still running gets this context joined to it and marked
      // as continued.
      if (existingJoinContext != null && !existingJoinContext.isStopped()) {
        existingJoinPoint.continuedAsync = true;
        ((AsyncRequestData) context.requestData).joinPoint = existingJoinPoint;
        INSTANCE.forkService.join(context, existingJoinContext);
      }
    }
    // Finishing waits until every parent has stopped, and the isFinished check keeps a context
    // from being finished twice.
    if (context.allParentsStopped()) {
      if (!context.isFinished()) {
        finishContext(context);
      }
    }
  }

  public static void ensureTraceTree() {
    if (INSTANCE == null) return;
    CallTraceTree traceTree = INSTANCE.traceLog.getTraceTree();
    if (traceTree != null) {
      traceTree.createMissingTree();
    }
  }

  public static void createJoinPoint(Object origin) {
    if (INSTANCE == null) return;
    // The trace tree is completed before the join point is created.
    ensureTraceTree();
    INSTANCE.forkService.createJoinPoint(origin);
  }

  /**
   * Builds the context's trace result (the converter waits for it) and finishes the context.
   */
  public static void finishContext(RequestContext context) {
    if (INSTANCE == null) return;
    // The trace is filtered before finishRequest, and only when the context has a trace collector.
    if (context.hasCollector(TraceContext.class)) {
      SingleTraceContextCollector ctx = (SingleTraceContextCollector)context.getCollectorOrEmpty(TraceContext.class);
      TraceContext traceContext = ctx.traceContext;
      INSTANCE.traceLog.filterContext(traceContext);
    }
    INSTANCE.requestFinisher.finishRequest(context);
  }

}
