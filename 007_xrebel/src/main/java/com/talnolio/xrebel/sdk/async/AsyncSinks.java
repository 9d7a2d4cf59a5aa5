/*
 * Static entry points that follow work onto other threads. create() captures the calling thread's
 * primary context and stack in an unstarted placeholder. startAsync() then builds a started ASYNC
 * context from that placeholder's parent and stack on the running thread, and opens a trace for
 * it; stopAsync() closes both. attachAsyncTrace(entity) finds the started context that recorded
 * that Future or Thread and re-parents it under the caller's primary context. initialize() must
 * run first, or create() returns null.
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

  private static final Logger log = LoggerFactory.getLogger("Async");
  private static StackProvider stackProvider;
  private static RebelConfiguration config;

  public static void initialize(StackProvider stackProvider, RebelConfiguration config) {
    AsyncSinks.stackProvider = stackProvider;
    AsyncSinks.config = config;
  }

  public static AsyncCollectorContext create() {
    if (stackProvider == null) {
      return null;
    }
    final CollectorContext primaryContext = CurrentSinks.getPrimaryContext();
    // Returns null when there is no primary context, the root's limits or async switch forbid it,
    // or no TRACE context is open on this thread.
    if (!asyncEnabled(primaryContext) || CurrentSinks.get(ContextType.TRACE) == null) {
      return null;
    }
    // The placeholder is already in the parent's child list and root count but is not started
    // here. startAsync builds a separate context from its parent and stack.
    final AsyncCollectorContext context = new AsyncCollectorContext(primaryContext, stackProvider.getStackTrace());
    log.trace("Creating new context: #{} with parent: #{}", context.contextId, primaryContext.contextId);
    return context;
  }

  public static AsyncCollectorContext startAsync(final AsyncCollectorContext collectors, RootMethodInfo rootMethodInfo) {
    // Nothing is opened without a placeholder, without a parent, or once the parent has stopped.
    if (collectors != null && collectors.parentContext != null && !collectors.parentContext.isStopped()) {
      // CurrentSinks.start returns null if startup tracing is off before the UI renders, if an
      // ASYNC context is already open on this thread, or if another primary context holds the
      // slot, since ASYNC is primary.
      AsyncCollectorContext context = CurrentSinks.start(ContextType.ASYNC, new Supplier<AsyncCollectorContext>() {
        @Override
        public AsyncCollectorContext get() {
          AsyncCollectorContext context = new AsyncCollectorContext(collectors.parentContext, collectors.parentStackTrace);
          // The parent can stop on another thread between the outer check and here, so it is
          // checked again; a null result makes CurrentSinks register nothing.
          return collectors.parentContext.isStopped() ? null : context;
        }
      });
      if (context == null) {
        return null;
      }
      log.info("Starting new context: #{} with parent: #{} using stack from #{}", context.contextId, context.parentContext.contextId, collectors.contextId);
      // Starting makes the context visible to findContext and getCollectedElements, and records
      // the Future or thread to be joined on.
      context.initForAsyncContext();
      if (TraceLog.isInitialized()) {
        context.traceContext = TraceLog.getInstance().startTrace(context, rootMethodInfo);
        context.traceContext.async = true;
      }
      return context;
    }
    return null;
  }

  public static void stopAsync(AsyncCollectorContext context) {
    // The trace is stopped only if the context had a parent and was handed to CurrentSinks.stop.
    if (remove(context) && TraceLog.isInitialized()) {
      TraceLog.getInstance().stopTrace();
    }
  }

  private static boolean remove(AsyncCollectorContext context) {
    if (context != null && context.parentContext != null) {
      CurrentSinks.stop(context);
      return true;
    }
    return false;
  }

  public static void attachAsyncTrace(Object entity) {
    final CollectorContext primaryContext = CurrentSinks.getPrimaryContext();
    if (primaryContext == null) {
      return;
    }
    if (TraceLog.isInitialized()) {
      // Lookup and re-parenting for one request tree run under the root's monitor, so concurrent
      // joins in the same tree do not move contexts at the same time.
      final CollectorContext root = findRoot(primaryContext);
      synchronized (root) {
        // findContext consumes the entity from the matching context's set, so a repeated join for
        // the same entity matches nothing.
        AsyncCollectorContext context = findContext(root, entity);
        if (primaryContext == context) {
          // TODO: remove "context" from list. This code doesn't clean up
          log.info("Cannot attachAsyncTrace for context #{}. " +
              "Future.get() was called in the same thread as Runnable.run()", primaryContext.contextId);
        } else if (context != null) {
          // The stack at the join point replaces the submitting stack as the origin reported for
          // the async context.
          context.parentStackTrace = stackProvider.getStackTrace();
          context.joined = true;
          if (context.parentContext != primaryContext) {
            boolean x = context.parentContext.childContexts.remove(context);
            // The move is made only if the context really left its old parent's list and would not
            // create a cycle. The waiter must not sit below the async context, and the async
            // context must not be an ancestor of the waiter.
            if (x && !hasChild(context, primaryContext) &&
                !hasParent(primaryContext, context)) {
              log.info("Changing #{} parent to #{}", context.contextId, primaryContext.contextId);
              context.parentContext = primaryContext;
              primaryContext.childContexts.add(context);
            } else {
              log.error("Could not switch async context #{} parent to: #{}. childRemoved={}, hasChild={}, hasParent={}",
                  context.contextId, primaryContext.contextId, x, hasChild(context, primaryContext), hasParent(primaryContext, context));
            }
          }
        }
      }
    }
  }

  /**
   * Walks the parentContext chain upward from context by identity and returns true when parent is
   * met; reaching null ends the walk with false.
   */
  private static boolean hasParent(CollectorContext context, CollectorContext parent) {
    if (context == null) {
      return false;
    } else if (parent == context) {
      return true;
    }
    // TODO: infinite loop here if same context added twice
    return hasParent(context.parentContext, parent);
  }

  /**
   * Depth-first search of the whole subtree below context for the given child, by identity.
   */
  private static boolean hasChild(CollectorContext context, CollectorContext child) {
    for (CollectorContext ctx : context.childContexts) {
      if (ctx == child || hasChild(ctx, child)) {
        return true;
      }
    }
    return false;
  }

  private static CollectorContext findRoot(CollectorContext context) {
    return context.parentContext == null ? context : findRoot(context.parentContext);
  }

  /**
   * With maxAsyncContexts 10, a root whose counter already reads 10 refuses another. With
   * maxAsyncDepth 2, a primary at depth 2 may still spawn, giving a child at depth 3.
   */
  private static boolean asyncEnabled(CollectorContext context) {
    return context != null &&
        config != null &&
        context.rootContext.childCount.get() < config.maxAsyncContexts &&
        context.rootContext.isAsyncEnabled &&
        context.nestedDepth <= config.maxAsyncDepth;
  }

  /**
   * Depth-first search by identity. Unstarted async contexts are skipped together with their
   * subtrees; non-async contexts and started async contexts without a match are searched through
   * their children.
   */
  private static AsyncCollectorContext findContext(CollectorContext context, Object entity) {
    for (CollectorContext ctx : context.childContexts) {
      if (ctx instanceof AsyncCollectorContext) {
        AsyncCollectorContext asyncContext = (AsyncCollectorContext) ctx;
        if (!asyncContext.isStarted()) {
          continue;
        }
        if (asyncContext.parentAsyncEntities.remove(entity)) {
          return asyncContext;
        }
      }
      AsyncCollectorContext result = findContext(ctx, entity);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

}
