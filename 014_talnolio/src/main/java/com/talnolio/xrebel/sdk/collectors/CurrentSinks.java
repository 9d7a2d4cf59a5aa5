/*
 * Tracks which collector contexts are running on each thread and which primary contexts are live
 * across threads. Each thread lazily gets its own Contexts holder, which maps a ContextType to at
 * most one running context and holds the primary RequestContext. start puts a supplied context
 * into that holder and stop takes it out again, so the start and stop for one context must run on
 * the same thread. A shared set of primary context ids lets any thread ask whether a context is
 * still active. init supplies the global context that is used when no primary context runs.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.com.google.common.base.Predicate;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.LoggingFunction;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;
import com.talnolio.xrebel.util.BoundedLinkedHashMap;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CurrentSinks {
	private static Logger logger = LoggerFactory.getLogger("Collectors");

	/**
	 * Per-thread holder, created on first use by getContexts and never removed, so it lives as
	 * long as its thread.
	 */
	private static final ThreadLocal<Contexts> contexts = new ThreadLocal<Contexts>();
	/**
	 * Ids of running primary contexts, visible to all threads; ids are added in
	 * addCollectorContext and dropped on stop or removeFromActiveContexts.
	 */
	private static final Set<UUID> activeContexts = Collections.synchronizedSet(Collections.newSetFromMap(new BoundedLinkedHashMap<UUID, Boolean>(5000)));

	/**
	 * Fallback context for threads without a live primary context; it stays null until init runs.
	 */
	private static CollectorContext globalCollectorContext;

	private static XRebelUIListener uiListener;

	/**
	 * Must run before getAnyActiveContext or getGlobalContext can return the global context; until
	 * then both return null for a thread with no primary context.
	 */
	public static void init(CollectorContext globalCollectorContext, XRebelUIListener requestsListener) {
		CurrentSinks.globalCollectorContext = globalCollectorContext;
		CurrentSinks.uiListener = requestsListener;
		logger.info("Initialized global collector: #{}", globalCollectorContext.contextId);
	}

	/**
	 * Adapts a RequestContextFilter to a predicate, so a freshly supplied context that the filter
	 * rejects is dropped and null is returned.
	 */
	public static RequestContext start(ContextType type, Supplier<RequestContext> supplier, final RequestContextFilter filter) {
		return start(type, supplier, new Predicate<RequestContext>() {
			public boolean apply(RequestContext context) {
				return filter.shouldStartContext(context);
			}
		});
	}

	/**
	 * Returns null if context already exist and does not start new
	 */
	public static <E extends CollectorContext> E start(ContextType type, Supplier<E> supplier) {
		return start(type, supplier, null);
	}

	/**
	 * Returns null if context already exist and does not start new
	 */
	private static <E extends CollectorContext> E start(ContextType type, Supplier<E> supplier, Predicate<E> onStart) {
		// While a UI listener exists and its UI is not yet rendered, only types enabled for
		// startup may start; with no listener this check is skipped.
		if (!type.isStartupEnabled() && uiListener != null && !uiListener.isUIRendered()) {
			return null;
		}

		Contexts contexts = getContexts();

		// One context per type per thread: starting the same type a second time returns null and
		// keeps the running context.
		if (!contexts.currentCollectors.containsKey(type)) {
			// A primary type is refused while any primary context is set on this thread, even one
			// of a different type; a second primary type started inside a running request gets
			// null.
			if (type.primary && contexts.primary != null) {
				logDuplicateContext(type, contexts);
				return null;
			}
			// The supplier runs only after the checks above, so nothing is built when start is
			// refused; a null result still reaches the predicate if one was given.
			CollectorContext context = supplier.get();
			if (onStart != null && !((Predicate) onStart).apply(context)) {
				return null;
			}
			addCollectorContext(type, contexts, context);
			return (E) context;
		}
		return null;
	}

	/**
	 * For a primary type the context must be a RequestContext, because it is cast to one and
	 * stored as the thread's primary; its id also goes into the shared active set. A null context
	 * is only logged, so start then returns null.
	 */
	private static <E extends CollectorContext> void addCollectorContext(ContextType type, Contexts contexts, E context) {
		if (context != null) {
			contexts.currentCollectors.put(type, context);
			if (type.primary) {
				activeContexts.add(context.contextId);
				contexts.primary = (RequestContext) context;
			}
			LoggingFunction loggingFunction = getContextLogger(type);
			loggingFunction.log("Started context {} #{}", type, context.contextId);
		} else {
			logger.debug("Context supplier returned null for:  {}", type);
		}
	}

	/**
	 * Scheduler, trace, ORM and async contexts log their start and stop at trace level; all other
	 * types log at info.
	 */
	private static LoggingFunction getContextLogger(ContextType type) {
		switch (type) {
			case SCHEDULER:
			case TRACE:
			case ORM:
			case ASYNC:
				return LoggingFunction.trace(logger);
			default:
				return LoggingFunction.info(logger);
		}
	}

	private static void logDuplicateContext(ContextType type, Contexts contexts) {
		logger.debug("Cannot start {} as primary context! Already running context: {}", type, contexts.primary);
	}

	/**
	 * Starts an already built context under its own type; it returns null, leaving ctx
	 * unregistered, if that type already runs on this thread or the start is refused.
	 */
	protected static <E extends CollectorContext> E start(E ctx) {
		return start(ctx.contextType, new Supplier<E>() {
			public E get() {
				return ctx;
			}
		});
	}

	/**
	 * A null context is ignored. Only the exact instance registered for its type on this thread is
	 * stopped; another instance is logged as an error and the registered one stays. The context is
	 * removed before currentContext.stop(), which stops its collectors.
	 */
	public static void stop(CollectorContext context) {
		if (context == null) {
			return;
		}
		Contexts contexts = getContexts();
		ContextType contextType = context.contextType;

		CollectorContext currentContext = contexts.currentCollectors.get(contextType);
		if (currentContext != null) {
			LoggingFunction loggingFunction = getContextLogger(contextType);
			loggingFunction.log("Stopping context {} #{}", context.contextType, context.contextId);

			if (currentContext != context) {
				logger.error("Could not stop {}, wrong instance {} != {}", contextType, context.contextId, currentContext.contextId);
				return;
			}
			contexts.currentCollectors.remove(contextType);
			if (contextType.primary) {
				activeContexts.remove(currentContext.contextId);
				contexts.primary = null;
			}
			currentContext.stop();
		} else {
			logger.trace("Could not stop {} #{}. Context not set", contextType, context.contextId);
		}
	}

	public static CollectorContext get(ContextType type) {
		return getContexts().currentCollectors.get(type);
	}

	@Nullable
	public static RequestContext getPrimaryContext() {
		return getContexts().primary;
	}

	public static boolean isActive() {
		return getAnyActiveContext() != null;
	}

	/**
	 * Checks the shared id set, so it answers for contexts started on any thread; a null id is
	 * never active.
	 */
	public static boolean isActive(UUID contextId) {
		return contextId != null && activeContexts.contains(contextId);
	}

	/**
	 * Lets an id leave the shared set without stopping its context; a null id is ignored.
	 */
	public static void removeFromActiveContexts(UUID id) {
		if (id != null) {
			activeContexts.remove(id);
		}
	}

	/**
	 * Returns any active context by priority: primary -> orm -> global
	 * Top priority context is returned as long it is active.
	 */
	public static CollectorContext getAnyActiveContext() {
		Contexts contexts = getContexts();
		// A primary context that reports itself stopped is passed over here even while still set.
		if (contexts.primary != null && !contexts.primary.isStopped()) {
			return contexts.primary;
		}
		if (globalCollectorContext == null || !globalCollectorContext.isStarted()) {
			return null;
		}
		// Without a live primary, the thread's ORM context wins over the global one. Both paths
		// need a started global context, so with no global context even a running ORM context is
		// not returned.
		CollectorContext contextManager = contexts.currentCollectors.get(ContextType.ORM);
		return contextManager != null ? contextManager : globalCollectorContext;
	}

	public static CollectorContext getGlobalContext() {
		if (globalCollectorContext != null && globalCollectorContext.isStarted()) {
			return globalCollectorContext;
		}
		return null;
	}

	private static Contexts getContexts() {
		Contexts contexts = CurrentSinks.contexts.get();
		if (contexts == null) {
			contexts = new Contexts();
			CurrentSinks.contexts.set(contexts);
		}
		return contexts;
	}

	private static class Contexts {
		private RequestContext primary = null;
		/**
		 * A plain EnumMap is enough, because each instance is only reached through the
		 * thread-local of its own thread.
		 */
		private final Map<ContextType, CollectorContext> currentCollectors = new EnumMap<ContextType, CollectorContext>(ContextType.class);
	}
}
