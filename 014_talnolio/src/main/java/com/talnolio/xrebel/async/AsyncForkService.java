package com.talnolio.xrebel.async;

import com.talnolio.xrebel.async.sdk.FuturesRegistry;
import com.talnolio.xrebel.bundled.com.google.common.collect.MapMaker;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.Map;

/**
 * Keeps the points where requests fork work to other threads and join it again. A fork point is made
 * when a task object is created inside a request; a join point when a request waits on a Future or
 * Thread (the origin). The async context that ran for an origin is moved under the request waiting
 * on it.
 */
@Singleton
public class AsyncForkService {

  private static final Logger log = LoggerFactory.getLogger("Async");

  private final TraceLog traceLog;
  private final RebelConfiguration config;
  /** Join point of the request waiting on an origin (Future or Thread). */
  private final Map<Object, AsyncConnectionPoint> joinPoints = new MapMaker().weakKeys().makeMap();
  /** Async context that ran for an origin. */
  private final Map<Object, AsyncContext> startedContexts = new MapMaker().weakKeys().makeMap();

  @Inject
  public AsyncForkService(TraceLog traceLog, RebelConfiguration config) {
    this.traceLog = traceLog;
    this.config = config;
  }

  /**
   * Returns null outside a request, or when the request already has the most async contexts or the
   * deepest nesting the configuration allows.
   */
  public AsyncConnectionPoint createForkPoint(String className) {
    RequestContext context = CurrentSinks.getPrimaryContext();
    // The count covers every async context under the root request, so nested forks share one
    // budget. With maxAsyncContexts 10, forking stops once ten have started. With maxAsyncDepth 2,
    // depth 2 may still fork and depth 3 may not.
    if (context == null
        || context.rootContext.childCount.get() >= config.maxAsyncContexts
        || context.nestedDepth > config.maxAsyncDepth) {
      return null;
    }
    AsyncConnectionPoint forkPoint = new AsyncConnectionPoint(className, true, UUIDProvider.generate(), context);
    CallTraceTree traceTree = traceLog.getTraceTree();
    // The trace tree may be absent. The fork point is returned either way.
    if (traceTree != null) {
      traceTree.linkAsyncFork(forkPoint);
    }
    return forkPoint;
  }

  /**
   * The join point of a request waiting on the task this thread runs now.
   */
  public AsyncConnectionPoint getCurrentJoinPoint() {
    Object origin = currentOrigin();
    // Null when no request waits on the current origin yet.
    return joinPoints.get(origin);
  }

  /**
   * Runs on the thread that runs the task. The context is recorded under this thread's origin so a
   * later wait on that origin can find it. The context also counts toward the root's fork limit.
   */
  public void onAsyncStart(AsyncContext context) {
    RequestContext parent = context.parentContext;
    parent.asyncContexts.add(context);
    context.rootContext.childCount.incrementAndGet();
    context.rootContext.activeAsyncContextCount.incrementAndGet();
    // Weak keys let the entry go when the Future or Thread is collected. A second start on the
    // same origin replaces the first.
    startedContexts.put(currentOrigin(), context);
    CallTraceTree traceTree = traceLog.getTraceTree();
    if (traceTree != null) {
      traceTree.setAsyncTaskId(context.forkPoint.taskId);
    }
  }

  /**
   * The current request waits on origin. If the async context that ran for it has stopped already,
   * it is moved under the waiting request now; one still running is moved when it stops.
   */
  public void createJoinPoint(Object origin) {
    RequestContext context = CurrentSinks.getPrimaryContext();
    if (context == null || origin == null) {
      return;
    }
    // Null when the task has not started yet, or when its context was already moved under another
    // waiting request.
    AsyncContext asyncContext = startedContexts.get(origin);
    // Taking the started context's task id links this join to its fork.
    AsyncConnectionPoint joinPoint = new AsyncConnectionPoint(origin.getClass().getName(), false,
        asyncContext != null ? asyncContext.forkPoint.taskId : UUIDProvider.generate(), context);
    // A later wait on the same origin replaces this join point.
    joinPoints.put(origin, joinPoint);
    CallTraceTree traceTree = traceLog.getTraceTree();
    if (traceTree != null) {
      traceTree.linkAsyncJoin(joinPoint);
    }
    // A context still running stays in startedContexts. The last check keeps a context from being
    // joined under itself.
    if (asyncContext != null && asyncContext.isStopped() && asyncContext != context) {
      // Removed first, so a later wait on the same origin no longer finds it.
      startedContexts.remove(origin);
      ((AsyncRequestData) asyncContext.requestData).joinPoint = joinPoint;
      join(asyncContext, context);
    }
  }

  /**
   * Moves context under joinContext; the old parent keeps it among its moved contexts. Nothing is
   * moved where that would make a cycle.
   */
  public void join(AsyncContext context, RequestContext joinContext) {
    RequestContext oldParent = context.parentContext;
    // Moving under its own descendant would make context its own ancestor, so nothing is done.
    // Nothing is done either when it is already under joinContext.
    if (oldParent == joinContext || isAncestor(context, joinContext)) {
      return;
    }
    // The list changes and the parent switch happen as one step for any code holding the root
    // context's lock.
    synchronized (context.rootContext) {
      if (oldParent != null) {
        oldParent.asyncContexts.remove(context);
        // The old parent keeps a record of the context instead of losing it.
        oldParent.movedAsyncContexts.add(context);
      }
      context.parentContext = joinContext;
      joinContext.asyncContexts.add(context);
    }
    log.trace("Moved async context #{} to #{}", context.contextId, joinContext.contextId);
  }

  private static boolean isAncestor(RequestContext ancestor, RequestContext context) {
    // context itself counts, so isAncestor(x, x) is true.
    for (RequestContext c = context; c != null; c = c.parentContext) {
      if (c == ancestor) {
        return true;
      }
    }
    return false;
  }

  private static Object currentOrigin() {
    // A task run for a Future is keyed by that Future, otherwise by the running thread. Fork start
    // and join must see the same origin for the lookups to match.
    Object future = FuturesRegistry.get();
    return future != null ? future : Thread.currentThread();
  }
}
