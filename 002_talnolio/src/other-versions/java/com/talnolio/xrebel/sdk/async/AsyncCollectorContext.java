package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.SetFactory;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

/**
 * Separate implementation that contains async call specific fields and methods.
 *
 */
public class AsyncCollectorContext extends CollectorContext {

  private volatile boolean isStarted = false;

  /**
   * The set holds the Future or Thread that ran this context. Keys are weak, so a finished task
   * can be collected, and attachAsyncTrace removes matches.
   */
  final Set<Object> parentAsyncEntities = SetFactory.newSetFromMap(new WeakHashMap<Object, Boolean>(1));

  public boolean merged = false;
  /**
   * Set when this context was attached to the context waiting for it (see {@link AsyncSinks#attachAsyncTrace(Object)}).
   */
  public volatile boolean joined = false;

  /**
   * Trace started for this async context, if traces are initialized.
   */
  public volatile TraceContext traceContext;

  public AsyncCollectorContext(final CollectorContext parent, final StackTraceBuilder parentAsyncStack) {
    super(parent.rootContext, parent, parentAsyncStack, ContextType.ASYNC);
    // The constructor registers itself in the parent's children and bumps the root's counter, so
    // merely constructing a context counts toward asyncMaxChildren.
    this.parentContext.childContexts.add(this);
    this.rootContext.childCount.incrementAndGet();
  }

  /** 
   * Async context MUST call this when starting.
   */
  void initForAsyncContext() {
    isStarted = true;
    // The key is the Future when the task runs through one on this thread, otherwise the thread
    // itself. This is what attachAsyncTrace later looks up.
    Future<?> asyncKey = FuturesRegistry.get();
    if (asyncKey != null)
      parentAsyncEntities.add(asyncKey);
    else
      parentAsyncEntities.add(Thread.currentThread());
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }

  @Override
  protected void stop() {
    // The stop is deferred while the root is still running.
    if (rootContext == null || rootContext.isStopped()) {
      super.stop();
    }
  }
}
