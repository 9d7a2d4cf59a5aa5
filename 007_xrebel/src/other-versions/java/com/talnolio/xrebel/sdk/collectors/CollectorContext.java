/*
 * Node in a tree of collection scopes. Each node lazily keeps one collector per element class and
 * links to its root, parent and children. getCollectedElements gathers from the whole started
 * subtree. Constructors derive the id, root, depth and the trace and async flags. The parent link
 * and origin stack stay mutable so an async join can move a node. stop() marks the node and
 * cascades collector stopping down the children.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.util.Ref;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CollectorContext {

  public final UUID contextId;
  public final Queue<CollectorContext> childContexts = new ConcurrentLinkedQueue<CollectorContext>();
  public final CollectorContext rootContext;
  /**
   * Incremented by each AsyncCollectorContext created under this context as root; AsyncSinks
   * compares it with maxAsyncContexts.
   */
  public final AtomicInteger childCount = new AtomicInteger();
  /**
   * The root has depth 1 and each child adds one to its parent's, so a grandchild of the root has
   * depth 3.
   */
  public final int nestedDepth;

  /**
   * Created on the first getCollector call; while it is null, the context reports no collectors.
   */
  private volatile ConcurrentMap<Class<?>, Collector<?>> collectorMap;
  public volatile CollectorContext parentContext;
  public volatile StackTraceBuilder parentStackTrace;
  private volatile boolean stopped = false;

  public ContextType contextType;
  /**
   * Copied from the ContextType switches at construction; later configure() calls do not change
   * them.
   */
  public final boolean isTraceEnabled;
  public final boolean isAsyncEnabled;
  public volatile RemoteInfo remoteInfo = new RemoteInfo();

  public CollectorContext(ContextType contextType) {
    this(contextType, null, null, null, null);
  }

  public CollectorContext(ContextType contextType, UUID id) {
    this(contextType, id, null, null, null);
  }

  public CollectorContext(CollectorContext rootContext, CollectorContext parentContext, StackTraceBuilder stackTraceBuilder, ContextType contextType) {
    this(contextType, null, rootContext, parentContext, stackTraceBuilder);
  }

  private CollectorContext(ContextType contextType, UUID id, CollectorContext rootContext, CollectorContext parentContext, StackTraceBuilder parentStackTrace) {
    this.contextType = contextType;
    this.isTraceEnabled = contextType.isTraceEnabled();
    this.isAsyncEnabled = contextType.isAsyncEnabled();
    this.contextId = id != null ? id : UUIDProvider.generate();
    // A context built without a root is its own root.
    this.rootContext = rootContext != null ? rootContext : this;
    this.parentContext = parentContext;
    this.parentStackTrace = parentStackTrace;
    this.nestedDepth = parentContext == null ? 1 : parentContext.nestedDepth + 1;
  }

  public <E> Sink<E> getSink(Class<E> type) {
    return (Sink<E>) getCollector(type);
  }

  /**
   * When no collector exists, an empty source is returned rather than a new collector, so reading
   * never adds map entries.
   */
  public <E> Source<E> getSource(Class<E> type) {
    if (hasCollector(type)) {
      return (Source<E>) getCollector(type);
    } else {
      // dummy implementation
      return new Source.EmptySource<E>();
    }
  }

  public boolean hasCollector(Class<?> type) {
    if (collectorMap == null) {
      return false;
    }
    return collectorMap.containsKey(type);
  }

  public StackTraceElement[] getOriginStackStrace() {
    // Null means no origin stack was captured for this context.
    if (parentStackTrace == null) {
      return null;
    }
    return parentStackTrace.get();
  }

  public <E> Collector<E> getCollector(Class<E> type) {
    return getCollector(type, new Ref<Collector<E>>() {
      @Override
      public Collector<E> get() {
        return new CollectorImpl<E>();
      }

      @Override
      public boolean isInitialized() {
        return true;
      }
    });
  }

  @SuppressWarnings("unchecked")
  public <E> Collector<E> getCollector(Class<E> clazz, Ref<Collector<E>> factory) {
    if (collectorMap == null) {
      collectorMap = new ConcurrentHashMap<Class<?>, Collector<?>>();
    }
    Collector<E> collector = (Collector<E>) collectorMap.get(clazz);
    if (collector == null) {
      Collector<E> newCollector = factory.get();
      // putIfAbsent keeps the first collector stored for a class. A concurrent caller's freshly
      // built collector is dropped, and the stored one is returned instead.
      collector = (Collector<E>) collectorMap.putIfAbsent(clazz, newCollector);
      if (collector == null) {
        collector = newCollector;
      }
    }
    return collector;
  }

  /**
   * Adds this context's elements first, then each started child's subtree depth-first, so
   * unstarted async contexts and everything below them contribute nothing.
   */
  public <E> List<E> getCollectedElements(Class<E> type) {
    List<E> collectedElements = new ArrayList<E>();
    getElementsImpl(type, collectedElements, this);
    return collectedElements;
  }

  private <E> void getElementsImpl(Class<E> type, List<E> collectedElements, CollectorContext collectorContext) {
    if (collectorContext.hasCollector(type)) {
      collectedElements.addAll(collectorContext.getSource(type).getAll());
    }
    for (CollectorContext ctx : collectorContext.childContexts) {
      if (ctx.isStarted()) {
        getElementsImpl(type, collectedElements, ctx);
      }
    }
  }

  public void clear() {
    // A context that never created a collector returns here without clearing its children.
    if (collectorMap == null) {
      return;
    }
    for (CollectorContext child : childContexts) {
      child.clear();
    }
    collectorMap.clear();
  }

  protected void stop() {
    // The flag is set before the loop. Async children check in stop() whether their root has
    // stopped, so the cascade proceeds when this is the root.
    stopped = true;
    for (CollectorContext child : childContexts) {
      // Stops the collectors of each child, not those of this context itself, then recurses into
      // that child.
      child.stopCollectors();
      child.stop();
    }
  }

  private void stopCollectors() {
    if (collectorMap == null) {
      return;
    }
    for (Collector<?> collector : collectorMap.values()) {
      // Only collectors implementing Stoppable are stopped.
      if (collector instanceof Stoppable) {
        ((Stoppable) collector).stop();
      }
    }
  }

  /**
   * Plain contexts count as started from creation; AsyncCollectorContext overrides this.
   */
  public boolean isStarted() {
    return true;
  }

  public boolean isStopped() {
    return stopped;
  }

  public void setRemoteInfo(String remoteId, boolean traceEnabled) {
    // parentIsLocal is true when the remote id is a primary context currently open in this
    // process.
    this.remoteInfo = new RemoteInfo(
        remoteId,
        CurrentSinks.isActive(remoteId),
        traceEnabled);
  }

  @Override
  public String toString() {
    return super.toString() + " #" + contextId;
  }
}
