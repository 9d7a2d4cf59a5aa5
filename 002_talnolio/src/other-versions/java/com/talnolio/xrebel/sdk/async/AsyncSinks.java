/*
 * Static entry points that instrumented code calls to manage async collector contexts. create()
 * runs where a task is made and records the current primary context and stack. startAsync() runs
 * on the executing thread and builds a fresh started context from that prepared one, with an
 * optional trace. stopAsync() ends the context and trace. attachAsyncTrace() runs on a waiting
 * thread and moves the started context registered for a task under the waiter. All of this depends
 * on initialize(); edits to the context tree are synchronized on the root context.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.sdk.traces.TraceLog;

public class AsyncSinks {

  /**
   * Messages from every method here go to the "Async" logger.
   */
  private final static Logger log = LoggerFactory.getLogger("Async");

  /**
   * Null until AsyncModule's constructor calls initialize; shared by all threads.
   */
  private static StackProvider stackProvider;
  private static RebelConfiguration config;

  public static void initialize(StackProvider stackProvider, RebelConfiguration config) {
    AsyncSinks.stackProvider = stackProvider;
    AsyncSinks.config = config;
  }

  /**
   * Creates new async context as a child of the current primary context, if async collection is enabled for it.
   *
   * @return the new context, or {@code null} if none was created
   */
  public static AsyncCollectorContext create() {
    // Without initialization nothing is tracked and callers get null.
    if (stackProvider == null) {
      return null;
    }

    CollectorContext parent = CurrentSinks.getPrimaryContext();
    // Parent may be null when no primary context exists; asyncEnabled rejects that case.
    if (asyncEnabled(parent)) {
      // Captures the calling thread's stack now; startAsync later reuses it as the parent stack of
      // the started context.
      AsyncCollectorContext ctx = new AsyncCollectorContext(parent, stackProvider.getStackTrace());
      log.trace("Creating new context: #{} with parent: #{}", ctx.contextId, parent.contextId);
      return ctx;
    }
    return null;
  }

  /**
   * Starts a logical stack of already preparedCtx context.
   */
  public static AsyncCollectorContext startAsync(final AsyncCollectorContext preparedCtx, final RootMethodInfo mi) {
    // A missing or already stopped parent means no context is started.
    if (preparedCtx == null || preparedCtx.parentContext == null || preparedCtx.parentContext.isStopped()) {
      return null;
    }

    AsyncCollectorContext asyncCtx = CurrentSinks.start(ContextType.ASYNC, new Supplier<AsyncCollectorContext>() {
      @Override
      public AsyncCollectorContext get() {
        // The constructor itself adds the context to the parent's childContexts and increments the
        // root's childCount, so a context built from create() and one built here each count
        // separately.
        AsyncCollectorContext ctx = new AsyncCollectorContext(preparedCtx.parentContext, preparedCtx.parentStackTrace);
        // Checked again because the parent can stop between the first check and this construction.
        if (preparedCtx.parentContext.isStopped())
          return null;
        else
          return ctx;
      }
    });
    // the parent context may have stopped in the meantime
    if (asyncCtx == null)
      return null;

    log.info("Starting new context: #{} with parent: #{} using stack from #{}", asyncCtx.contextId, asyncCtx.parentContext.contextId, preparedCtx.contextId);
    // Registers the FuturesRegistry future, or else the current thread, as the key
    // attachAsyncTrace looks up.
    asyncCtx.initForAsyncContext();

    if (TraceLog.isInitialized()) {
      // Without an initialized TraceLog, traceContext stays null.
      asyncCtx.traceContext = TraceLog.getInstance().startTrace(asyncCtx, mi);
      asyncCtx.traceContext.async = true;
    }

    return asyncCtx;
  }

  public static void stopAsync(AsyncCollectorContext collectors) {
    // The trace is stopped only when remove actually stopped a context.
    if (remove(collectors)) {
      if (TraceLog.isInitialized()) {
        TraceLog.getInstance().stopTrace();
      }
    }
  }

  private static boolean remove(AsyncCollectorContext collectors) {
    // A null context, or one with no parent, is ignored and reported as not removed.
    if (collectors == null || collectors.parentContext == null) {
      return false;
    }

    CurrentSinks.stop(collectors);

    return true;
  }

  /* Attaches the started async context registered for the given task object (a Future or a thread)
   * to the current context, e.g. when Future.get() waits for a submitted Runnable.
   */
  public static void attachAsyncTrace(Object runnable) {
    CollectorContext context = CurrentSinks.getPrimaryContext();
    if (context != null && TraceLog.isInitialized()) {
      CollectorContext root = findRoot(context);
      // Locking the root serializes attaches within one context tree while child lists are edited.
      synchronized (root) {
        // findContext removes the task key, so a second attach for the same task finds nothing.
        AsyncCollectorContext ctx = findContext(root, runnable);
        if (context == ctx) {
          log.info("Cannot attachAsyncTrace for context #{}. Future.get() was called in the same thread as Runnable.run()", context.contextId);
        } else if (ctx != null) {
          // The waiter's stack replaces the stack captured at create time.
          ctx.parentStackTrace = stackProvider.getStackTrace();

          ctx.joined = true;

          if (ctx.parentContext != context) {
            boolean removed = ctx.parentContext.childContexts.remove(ctx);
            // Moves are refused when ctx was not in its old parent's list or when the waiter lies
            // in ctx's subtree, since that would make ctx its own ancestor.
            if (!removed || hasChild(ctx, context) || hasParent(context, ctx)) {
              log.error("Could not switch async context #{} parent to: #{}. childRemoved={}, hasChild={}, hasParent={}", ctx.contextId, context.contextId, removed, hasChild(ctx, context), hasParent(context, ctx));
            } else {
              log.info("Changing #{} parent to #{}", ctx.contextId, context.contextId);
              ctx.parentContext = context;
              context.childContexts.add(ctx);
            }
          }
        }
      }
    }
  }

  /**
   * Walks upward from the first argument through parentContext and returns true if the second is
   * met. For a chain A→B→C, hasParent(C, A) is true.
   */
  private static boolean hasParent(CollectorContext parent, CollectorContext child) {
    if (parent == null)
      return false;
    return child == parent || hasParent(parent.parentContext, child);
  }

  /**
   * Depth-first search of the first argument's whole subtree for the second.
   */
  private static boolean hasChild(CollectorContext parent, CollectorContext child) {
    for (CollectorContext c : parent.childContexts) {
      if (c == child || hasChild(c, child))
        return true;
    }
    return false;
  }

  private static boolean asyncEnabled(CollectorContext context) {
    // childCount must stay strictly below asyncMaxChildren, while nestedDepth may equal
    // asyncMaxDepth. With a limit of 10, a root with 9 children still gets one more and a root
    // with 10 gets none.
    return context != null && config != null &&
           context.rootContext.childCount.get() < config.asyncMaxChildren &&
           context.rootContext.isAsyncEnabled &&
           context.nestedDepth <= config.asyncMaxDepth;
  }

  private static CollectorContext findRoot(CollectorContext context) {
    // Follows parentContext until a context with no parent is reached.
    return context.parentContext == null ? context : findRoot(context.parentContext);
  }

  private static AsyncCollectorContext findContext(CollectorContext context, Object runnable) {
    for (CollectorContext child : context.childContexts) {
      if (child instanceof AsyncCollectorContext) {
        AsyncCollectorContext asyncChild = (AsyncCollectorContext) child;
        // Unstarted contexts, such as those returned by create(), hold no task keys.
        if (!asyncChild.isStarted())
          continue;
        // The weak set drops keys for collected tasks, and remove succeeds at most once per key.
        if (asyncChild.parentAsyncEntities.remove(runnable)) {
          return asyncChild;
        }
      }

      // Recurses into every child, matched or not, so nested async contexts are searched too.
      AsyncCollectorContext ancestor = findContext(child, runnable);
      if (ancestor != null) {
        return ancestor;
      }
    }
    return null;
  }
}
