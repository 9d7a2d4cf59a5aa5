/*
 * Stores the data gathered while one unit of work runs, with one collector per element class, and
 * links contexts into a tree through root, parent and child references. Callers write through
 * getSink or getCollector, which create the map and the collector on first use. They read through
 * getSource or getCollectedElements, which never create a collector. Reading elements walks this
 * context and then each started child, depth first. Stopping marks the context stopped and, for
 * each child, stops its Stoppable collectors before stopping the child.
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

    /**
     * The context at the top of the tree; a context built without an initial context is its own
     * root.
     */
    public final CollectorContext rootContext;

    public final Queue<CollectorContext> childContexts;

    public final AtomicInteger childCount;

    public volatile String remoteId;

    public volatile boolean localRemote = false;

    /*
     * Nesting depth, 1 for a context without a parent.
     */
    public final int nestedDepth;

    /**
     * Created lazily on the first write, so a context that never collects keeps it null;
     * hasCollector and clear treat null as empty.
     */
    private volatile ConcurrentMap<Class<?>, Collector<?>> collectorMap;

    /**
     * Parent context, may be null.
     */
    public volatile CollectorContext parentContext;

    /**
     * Origin stack trace, see {@link #getOriginStackStrace()}.
     */
    public volatile StackTraceBuilder parentStackTrace;

    private volatile boolean stopped = false;

    /** The type of this context. */
    public ContextType contextType;

    /** True if trace is enabled for this context */
    public final boolean isTraceEnabled;
    public final boolean isAsyncEnabled;

    public CollectorContext(ContextType contextType) {
        this(contextType, null, null, null, null);
    }

    public CollectorContext(ContextType contextType, UUID contextId) {
        this(contextType, contextId, null, null, null);
    }

    public CollectorContext(CollectorContext initialContext, CollectorContext parentContext, StackTraceBuilder parentStackTrace, ContextType contextType) {
        this(contextType, null, initialContext, parentContext, parentStackTrace);
    }

    private CollectorContext(ContextType contextType, UUID contextId, CollectorContext initialContext, CollectorContext parentContext, StackTraceBuilder parentStackTrace) {
        this.contextType = contextType;
        // Trace and async flags are copied from the context type here, so a later
        // ContextType.configure does not change contexts that already exist.
        this.isTraceEnabled = contextType.isTraceEnabled();
        this.isAsyncEnabled = contextType.isAsyncEnabled();
        // Request contexts pass their request id here; a null id gets a generated one.
        this.contextId = contextId != null ? contextId : UUIDProvider.generate();
        this.rootContext = initialContext != null ? initialContext : this;
        this.parentContext = parentContext;
        this.childCount = new AtomicInteger();
        this.childContexts = new ConcurrentLinkedQueue<CollectorContext>();
        this.parentStackTrace = parentStackTrace;
        // Example: a context whose parent has depth 2 gets depth 3.
        this.nestedDepth = parentContext == null ? 1 : parentContext.nestedDepth + 1;
    }

    /**
     * Always returns a collector, creating an empty one if the type has none yet.
     */
    public <E> Sink<E> getSink(Class<E> type) {
        return getCollector(type);
    }

    /**
     * Returns a fresh empty source for an unknown type instead of creating a collector, so reads
     * add no entries to the map.
     */
    public <E> Source<E> getSource(Class<E> type) {
        if (hasCollector(type)) {
            return getCollector(type);
        } else {
            return new Source.EmptySource<E>();
        }
    }

    public boolean hasCollector(Class<?> type) {
        return collectorMap != null && collectorMap.containsKey(type);
    }

    /**
     * Returns null when no origin stack trace was given.
     */
    public StackTraceElement[] getOriginStackStrace() {
        return parentStackTrace == null ? null : parentStackTrace.get();
    }

    /**
     * Uses a new CollectorImpl as the default collector for a type.
     */
    public <E> Collector<E> getCollector(final Class<E> type) {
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

    /**
     * defaultCollector.get() runs only when the type has no collector yet. putIfAbsent then
     * decides which one is kept: if another thread stored one first, that one is returned and the
     * new instance is dropped.
     */
    public <E> Collector<E> getCollector(Class<E> type, Ref<Collector<E>> defaultCollector) {
        if (collectorMap == null) {
            collectorMap = new ConcurrentHashMap<Class<?>, Collector<?>>();
        }
        @SuppressWarnings("unchecked")
        Collector<E> collector = (Collector<E>) collectorMap.get(type);
        if (collector == null) {
            Collector<E> newCollector = defaultCollector.get();
            collector = (Collector<E>) collectorMap.putIfAbsent(type, newCollector);
            if (collector == null) {
                collector = newCollector;
            }
        }
        return collector;
    }

    public <E> List<E> getCollectedElements(Class<E> type) {
        // Elements come in this order: this context's own, then each started child's, depth first
        // in queue order.
        List<E> elements =  new ArrayList<E>();
        getElementsImpl(type, elements, this);
        return elements;
    }

    private <E> void getElementsImpl(Class<E> type, List<E> elements, CollectorContext context) {
        // This checks the given context's map, so each child is collected whenever it has the
        // type.
        if (context.hasCollector(type)) {
            elements.addAll(context.<E>getSource(type).getAll());
        }
        for (CollectorContext ctx : context.childContexts) {
            if (ctx.isStarted()) {
                getElementsImpl(type, elements, ctx);
            }
        }
    }

    /**
     * Children are cleared before this map. Clearing removes the collectors themselves, so the
     * next getSink for a type starts with a new empty collector.
     */
    public void clear() {
        if (collectorMap == null) return;
        for (CollectorContext ctx : childContexts) {
            ctx.clear();
        }
        collectorMap.clear();
    }

    /**
     * Marks this context stopped, then for each child stops its Stoppable collectors and lets the
     * child's own stop recurse into its children.
     */
    protected void stop() {
        stopped = true;
        for (CollectorContext ctx : childContexts) {
            // Stop the child's collectors before stopping the child itself.
            ctx.stopCollectors();
            ctx.stop();
        }
    }

    /**
     * Collectors that do not implement Stoppable are left as they are.
     */
    private void stopCollectors() {
        if (collectorMap == null) return;
        for (Collector<?> c : collectorMap.values()) {
            if (c instanceof Stoppable) {
                ((Stoppable) c).stop();
            }
        }
    }

    /**
     * Reports true for every CollectorContext; getElementsImpl and
     * CurrentSinks.getAnyActiveContext consult it.
     */
    public boolean isStarted() {
        return true;
    }

    /**
     * True once {@link #stop()} has been called.
     */
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public String toString() {
        // Appends " #" and the context id to Object's default text of class name and hash.
        return super.toString() + " #" + contextId;
    }
}
