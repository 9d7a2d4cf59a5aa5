/*
 * Tracks, per thread, which collector contexts are running: at most one per context type and at
 * most one primary context. It also keeps a process-wide set of ids of running primary contexts
 * that any thread can query. start registers a new context on the calling thread, stop unregisters
 * and stops it, and the getters pick the context that collected data should go to, falling back to
 * the global context. init must run before getAnyActiveContext is reached on a thread without a
 * running primary context, since that method reads the global context.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.CacheBuilders;
import com.talnolio.xrebel.SetFactory;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the collector contexts started on each thread.
 */
public class CurrentSinks {

    private static Logger logger = LoggerFactory.getLogger("Collectors");

    /**
     * Each thread gets its own Contexts lazily through getContexts, so starts and stops on one
     * thread never see another thread's contexts.
     */
    private final static ThreadLocal<Contexts> contexts = new ThreadLocal<Contexts>();

    /**
     * Holds contextId strings of running primary contexts across all threads; built with a maximum
     * size of 5000.
     */
    private static final Set<String> activeContexts = SetFactory.newSet(new CacheBuilders.CacheBuilder().maximumSize(5000).build());

    private static CollectorContext globalCollectorContext;

    private static XRebelUIListener uiListener;

    public static void init(CollectorContext globalCollectorContext, XRebelUIListener uiListener) {
        CurrentSinks.globalCollectorContext = globalCollectorContext;
        CurrentSinks.uiListener = uiListener;
        logger.info("Initialized global collector: #{}", globalCollectorContext.contextId);
    }

    /**
     * Returns null and creates nothing in three cases. The first is when the kind is not
     * startup-enabled and a UI listener exists whose UI is not yet rendered. The others are when
     * this thread already has a context of that kind, or when the kind is primary and the thread
     * already has a primary. Example: with an HTTP context running, starting ASYNC returns null,
     * while ORM starts because it is not primary. The supplier runs only after these checks pass
     * and may itself return null.
     */
    public static <E extends CollectorContext> E start(ContextType type, Supplier<E> supplier) {
        if (!type.isStartupEnabled() && uiListener != null && !uiListener.isUIRendered()) {
            return null;
        }

        Contexts contexts = getContexts();

        if (!contexts.currentCollectors.containsKey(type)) {
            if (type.primary && contexts.primary != null) {
                logDuplicateContext(type, contexts);
                return null;
            }

            E ctx = supplier.get();
            addCollectorContext(type, contexts, ctx);
            return ctx;
        } else {
            logger.trace("Starting context twice for: {}", type);
            return null;
        }
    }

    /**
     * A null context is logged and not registered, so start returns null for it too.
     */
    @SuppressWarnings("unchecked")
    private static <E extends CollectorContext> void addCollectorContext(ContextType type, Contexts contexts, E ctx) {
        if (ctx != null) {
            contexts.currentCollectors.put(type, ctx);
            if (type.primary) {
                activeContexts.add(ctx.contextId.toString());
                contexts.primary = ctx;
            }
            logger.log(getContextLogLevel(type), "Started context {} #{}", type, ctx.contextId);
        } else {
            logger.debug("Context supplier returned null for:  {}", type);
        }
    }

    /**
     * Scheduler, trace and ORM starts and stops log at TRACE, the rest at INFO.
     */
    private static Logger.Level getContextLogLevel(ContextType type) {
        switch (type) {
            case SCHEDULER:
            case TRACE:
            case ORM:
                return Logger.Level.TRACE;
            default:
                return Logger.Level.INFO;
        }
    }

    /**
     * ASYNC conflicts log at TRACE, other kinds at DEBUG.
     */
    private static void logDuplicateContext(ContextType type, Contexts contexts) {
        if (type == ContextType.ASYNC) {
            logger.trace("Cannot start {} as primary context! Already set: {}", type, contexts.primary);
        } else {
            logger.debug("Cannot start {} as primary context! Already set: {}", type, contexts.primary);
        }
    }

    /**
     * Registers an already built context under its own contextType, with the same checks as the
     * supplier form.
     */
    protected static <E extends CollectorContext> E start(final E initialContext) {
        return start(initialContext.contextType, new Supplier<E>() {
            @Override
            public E get() {
                return initialContext;
            }
        });
    }


    /**
     * Stops the given collector context.
     *
     * @see #start(ContextType, Supplier)
     */
    public static void stop(CollectorContext ctx) {
        if (ctx == null) {
            return;
        }

        Contexts contexts = getContexts();

        // Only the instance registered for this thread and type may be stopped.
        ContextType contextType = ctx.contextType;
        CollectorContext ctx2 = contexts.currentCollectors.get(contextType);
        if (ctx2 != null) {
            logger.log(getContextLogLevel(contextType), "Stopping context {} #{}", ctx.contextType, ctx.contextId);
            // If a different instance of this type is registered, nothing is removed or stopped
            // and only an error is logged.
            if (ctx2 != ctx) {
                logger.error("Could not stop {}, wrong instance {} != {}", contextType, ctx.contextId, ctx2.contextId);
                return;
            }
            contexts.currentCollectors.remove(contextType);
            // For a primary type the id leaves the shared set, so isActive with that id turns
            // false on every thread.
            if (contextType.primary) {
                activeContexts.remove(ctx2.contextId.toString());
                contexts.primary = null;
            }
            // Marks the context stopped and stops its children along with their collectors.
            ctx2.stop();
        } else {
            logger.trace("Could not stop {} #{}. Context not set", contextType, ctx.contextId);
        }
    }

    /**
     * Returns the context of the given type started on this thread, or <code>null</code>.
     *
     * @see #getPrimaryContext()
     * @see #getAnyActiveContext()
     */
    public static CollectorContext get(ContextType type) {
        return getContexts().currentCollectors.
                get(type);
    }

    /**
     * Returns the primary context of this thread if it is not stopped, otherwise the ORM context
     * of this thread, otherwise the global context. Returns <code>null</code> if neither a running
     * primary context exists nor the global context is started.
     *
     * @see #get(ContextType)
     * @see #getPrimaryContext()
     */
    public static CollectorContext getAnyActiveContext() {
        Contexts contexts = getContexts();
        // A primary context that is still registered but already stopped is skipped here.
        if (contexts.primary != null && !contexts.primary.isStopped()) {
            return contexts.primary;
        }
        if (!globalCollectorContext.isStarted()) {
            return null;
        }

        // An ORM context on this thread takes precedence over the global context.
        CollectorContext ormContext = contexts.currentCollectors.get(ContextType.ORM);
        return ormContext != null ? ormContext : globalCollectorContext;
    }

    public static CollectorContext getPrimaryContext() {
        return getContexts().primary;
    }

    public static boolean isActive() {
        return getAnyActiveContext() != null;
    }

    /**
     * Unlike the other getters it works across threads, because it reads the shared id set; a null
     * id gives false.
     */
    public static boolean isActive(String contextId) {
        return contextId == null ? false : activeContexts.contains(contextId);
    }


    /**
     * Per-thread state; whenever primary is set it is also one of the values in currentCollectors.
     */
    private static class Contexts {

        private CollectorContext primary;

        private final Map<ContextType, CollectorContext> currentCollectors = new EnumMap<ContextType, CollectorContext>(ContextType.class);
    }

    private static Contexts getContexts() {
        Contexts contexts = CurrentSinks.contexts.get();
        if (contexts == null) {
            contexts = new Contexts();
            CurrentSinks.contexts.set(contexts);
        }
        return contexts;
    }
}
