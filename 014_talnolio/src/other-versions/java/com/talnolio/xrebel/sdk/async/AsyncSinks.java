/*
 * Static entry points for creating, starting, stopping and joining asynchronous collector
 * contexts. create builds a child of the current primary context when limits allow and a TRACE
 * context is current. startAsync later makes that context current through CurrentSinks and opens
 * an async trace, and stopAsync ends both. attachAsyncTrace takes an object such as a future or
 * thread being waited on, finds the started context that recorded it, and moves that context under
 * the waiting one. Until initialize runs, create returns null, so no async context is ever
 * produced.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.sdk.traces.TraceLog;

public class AsyncSinks {
  private final static Logger log = LoggerFactory.getLogger("Async");
  private static StackProvider stackProvider;
  private static RebelConfiguration config;

  /**
   * Stores shared static state used by every later call, overwriting any earlier values.
   */
  public static void initialize(StackProvider stackProvider, RebelConfiguration config) {
    AsyncSinks.stackProvider = stackProvider;
    AsyncSinks.config = config;
  }

  public static AsyncCollectorContext create() {
    if (stackProvider == null) {
      return null;
    }

    final CollectorContext primaryContext = CurrentSinks.getPrimaryContext();
    // A context is created only beneath a primary context within the configured limits, and only
    // while a TRACE context is current.
    if (!asyncEnabled(primaryContext) || CurrentSinks.get(ContextType.TRACE) == null) {
      return null;
    }

    final AsyncCollectorContext newContext = new AsyncCollectorContext(primaryContext, stackProvider.getStackSnapshot());
    log.trace("Creating new context: #{} with parent: #{}", newContext.contextId, primaryContext.contextId);

    return newContext;
  }

  public static AsyncCollectorContext startAsync(final AsyncCollectorContext asyncContext, RootMethodInfo info) {
    // A null context from create, or a parent that has already stopped, yields null so nothing
    // starts under a finished parent.
    if (asyncContext == null || asyncContext.parentContext == null || asyncContext.parentContext.isStopped()) {
      return null;
    }

    AsyncCollectorContext asyncCollectorContext = CurrentSinks.start(ContextType.ASYNC, new Supplier<AsyncCollectorContext>() {
      public AsyncCollectorContext get() {
        // The context built by create is reused here, keeping its parent and captured stack;
        // the parent is checked again since it may have stopped meanwhile.
        return asyncContext.parentContext.isStopped() ? null : asyncContext;
      }
    });
    // Null means no context was started, so no entity is recorded and no trace is opened.
    if (asyncCollectorContext == null) {
      return null;
    }

    log.info("Starting new context: #{} with parent: #{} using stack from #{}", asyncCollectorContext.contextId, asyncCollectorContext.parentContext.contextId, asyncContext.contextId);

    // Runs after the start so that the future or thread of the running thread is recorded, and
    // marks the context started so findContext can match it.
    asyncCollectorContext.initForAsyncContext();

    // delegate to trace component
    if (TraceLog.isInitialized()) {
      // If TraceLog is not initialized, traceContext stays null.
      asyncCollectorContext.traceContext = TraceLog.getInstance().startTrace(asyncCollectorContext, info);
      asyncCollectorContext.traceContext.async = true;
    }

    return asyncCollectorContext;
  }

  public static void stopAsync(AsyncCollectorContext asyncContext) {
    // The trace is stopped only when remove accepted the context, so a null context or one without
    // a parent stops nothing.
    if (remove(asyncContext)) {
      // delegate to trace component
      if (TraceLog.isInitialized()) {
        TraceLog.getInstance().stopTrace();
      }
    }
  }

  private static boolean remove(AsyncCollectorContext asyncContext) {
    if (asyncContext == null || asyncContext.parentContext == null) {
      return false;
    }
    // remove reports true whenever the context and its parent are non-null, and does not inspect
    // the outcome of CurrentSinks.stop.
    CurrentSinks.stop(asyncContext);
    return true;
  }

  public static void attachAsyncTrace(Object anyObject) {
    CollectorContext nestContext = CurrentSinks.getPrimaryContext();
    if (nestContext == null || !TraceLog.isInitialized()) {
      return;
    }

    // Locking the tree's root serialises reparenting by threads that join contexts within the same
    // tree.
    CollectorContext root = findRoot(nestContext);
    synchronized (root) {

      // findContext removes the matched entity, so each recorded future or thread can be attached
      // at most once.
      AsyncCollectorContext asyncContext = findContext(root, anyObject);
      if (nestContext == asyncContext) {
        log.info("Cannot attachAsyncTrace for context #{}. Future.get() was called in the same thread as Runnable.run()", nestContext.contextId);
        return;
      }
      if (asyncContext != null) {
        // The joiner's stack and the joined flag are set before the cycle check, so they remain
        // even when the move is refused.
        asyncContext.parentStackTrace = stackProvider.getStackSnapshot();
        asyncContext.joined = true;

        // Example: task A forked from request R is joined by context B under R; A leaves R's
        // children, the checks confirm B is not below A and A is not above B, and A becomes B's
        // child.
        if (asyncContext.parentContext != nestContext) {
          boolean childRemovalSuccess = asyncContext.parentContext.childContexts.remove(asyncContext);
          // we need to make sure we don't end up in a recursive structure
          if (!childRemovalSuccess || hasChild(asyncContext, nestContext) || hasParent(nestContext, asyncContext)) {
            log.warn("Could not switch async context #{} parent to: #{}. childRemoved={}, hasChild={}, hasParent={}",
                asyncContext.contextId, nestContext.contextId, childRemovalSuccess,
                hasChild(asyncContext, nestContext), hasParent(nestContext, asyncContext));
            return;
          }

          log.info("Changing #{} parent to #{}", asyncContext.contextId, nestContext.contextId);
          asyncContext.parentContext = nestContext;
          nestContext.childContexts.add(asyncContext);
        }
      }
    }
  }

  /**
   * Walks upward from parent through parentContext links and returns true if treeNode is met,
   * counting parent itself.
   */
  private static boolean hasParent(CollectorContext parent, CollectorContext treeNode) {
    if (parent == null) return false;
    if (treeNode == parent) return true;
    return hasParent(parent.parentContext, treeNode);
  }

  /**
   * Depth-first search of parent's descendants for treeNode, never matching parent itself.
   */
  private static boolean hasChild(CollectorContext parent, CollectorContext treeNode) {
    for (CollectorContext c : parent.childContexts) {
      if (c == treeNode || hasChild(c, treeNode)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Follows parentContext links to the top, recursing once per level.
   */
  private static CollectorContext findRoot(CollectorContext context) {
    if (context.parentContext == null) {
      return context;
    }
    return findRoot(context.parentContext);
  }

  private static boolean asyncEnabled(CollectorContext currentContext) {
    // With maxAsyncContexts 10, a root whose counter already reads 10 gets no more async children,
    // while nestedDepth equal to maxAsyncDepth is still allowed.
    return currentContext != null && config != null
        && currentContext.rootContext.childCount.get() < config.maxAsyncContexts
        && currentContext.rootContext.isAsyncEnabled
        && currentContext.nestedDepth <= config.maxAsyncDepth;
  }

  private static AsyncCollectorContext findContext(CollectorContext context, Object anyObject) {
    // Pre-order depth-first walk that returns the first started async context claiming anyObject.
    for (CollectorContext curCtx : context.childContexts) {
      if (curCtx instanceof AsyncCollectorContext) {
        // async contexts that have not started yet are skipped along with their children
        if (!((AsyncCollectorContext) curCtx).isStarted()) {
          continue;
        }
        if (((AsyncCollectorContext) curCtx).parentAsyncEntities.remove(anyObject)) {
          return (AsyncCollectorContext) curCtx;
        }
      }

      AsyncCollectorContext res = findContext(curCtx, anyObject);
      if (res != null) {
        return res;
      }

    }

    return null;
  }
}
