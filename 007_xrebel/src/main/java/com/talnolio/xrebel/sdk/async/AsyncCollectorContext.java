/*
 * Child collector context of type ASYNC. Its constructor links it into the parent's child queue
 * and counts it against the root. Once started on a worker thread, it records the running Future,
 * or else the current thread, as the entity a later join looks up.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.SetFactory;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.ContextType;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Future;

public class AsyncCollectorContext extends CollectorContext {

  private volatile boolean isStarted = false;
  /**
   * Entities are held weakly. AsyncSinks.findContext removes an entity when it matches, so a
   * second lookup for the same entity finds nothing here.
   */
  final Set<Object> parentAsyncEntities = SetFactory.newSetFromMap(new WeakHashMap(1));
  public boolean merged = false;
  public volatile boolean joined = false;
  public volatile TraceContext traceContext;

  public AsyncCollectorContext(CollectorContext parentContext, StackTraceBuilder originStack) {
    super(parentContext.rootContext, parentContext, originStack, ContextType.ASYNC);
    parentContext.childContexts.add(this);
    // The root counter is what AsyncSinks compares with maxAsyncContexts to cap async contexts per
    // root.
    rootContext.childCount.incrementAndGet();
  }

  void initForAsyncContext() {
    isStarted = true;
    Future future = FuturesRegistry.get();
    if (future != null) {
      parentAsyncEntities.add(future);
    } else {
      parentAsyncEntities.add(Thread.currentThread());
    }
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }

  @Override
  protected void stop() {
    // The stop passes on only when there is no root or the root is already stopped. Otherwise the
    // call does nothing, and this context and its children stay unstopped.
    if (rootContext == null || rootContext.isStopped()) {
      super.stop();
    }
  }
}
