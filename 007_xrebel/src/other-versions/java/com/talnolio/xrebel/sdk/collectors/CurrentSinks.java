/*
 * Per-thread registry of open collector contexts. A thread holds at most one context per
 * ContextType plus a single primary slot shared by all primary types. start() fills these through
 * a supplier and stop() empties them and stops the context. Lookups fall back to the global
 * context set by init(), which must run before getAnyActiveContext is used on a thread with no
 * primary. Ids of open primary contexts also go into a bounded, process-wide set for remote-id
 * checks.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.BoundedConcurrentMap;
import com.talnolio.xrebel.SetFactory;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.LoggingFunction;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class CurrentSinks {

  private static Logger logger = LoggerFactory.getLogger("Collectors");
  private static final ThreadLocal<Contexts> contexts = new ThreadLocal<Contexts>();
  /**
   * Ids of open primary contexts across all threads, bounded at 5000 entries.
   */
  private static final Set<String> activeContexts = SetFactory.newSetFromMap(new BoundedConcurrentMap.CacheBuilder().maximumCapacity(5000).build());
  private static CollectorContext globalCollectorContext;
  private static XRebelUIListener uiListener;

  public static void init(CollectorContext theGlobalCollectorContext, XRebelUIListener rebelUIListener) {
    globalCollectorContext = theGlobalCollectorContext;
    uiListener = rebelUIListener;
    logger.info("Initialized global collector: #{}", globalCollectorContext.contextId);
  }

  public static <E extends CollectorContext> E start(ContextType contextType, Supplier<E> supplier) {
    // Before the UI has rendered, only startup-enabled types may open; without a UI listener this
    // gate is skipped.
    if (!contextType.isStartupEnabled() && (uiListener != null && !uiListener.isUIRendered())) {
      return null;
    }
    Contexts contexts = getContexts();
    if (!contexts.currentCollectors.containsKey(contextType)) {
      // A second primary type is refused while one is set; for example, ASYNC on a thread already
      // serving HTTP returns null.
      if (contextType.primary && contexts.primary != null) {
        logDuplicateContext(contextType, contexts);
        return null;
      }
      // The supplier runs only after the checks pass, so rejected calls build nothing; a null
      // result registers nothing.
      E context = supplier.get();
      addCollectorContext(contextType, contexts, context);
      return context;
    }
    // Reached when a context of this type is already open on this thread.
    logger.trace("Starting context twice for: {}", contextType);
    return null;
  }

  private static <E extends CollectorContext> void addCollectorContext(ContextType contextType, Contexts contexts, E context) {
    if (context != null) {
      contexts.currentCollectors.put(contextType, context);
      if (contextType.primary) {
        activeContexts.add(context.contextId.toString());
        contexts.primary = context;
      }
      getContextLogger(contextType).log("Started context {} #{}", contextType, context.contextId);
    } else {
      logger.debug("Context supplier returned null for:  {}", contextType);
    }
  }

  // TRACE=TRACE, ORM=TRACE, SCHEDULER=TRACE, others=INFO
  private static LoggingFunction getContextLogger(ContextType type) {
    switch (type) {
      case SCHEDULER:
      case TRACE:
      case ORM:
        return LoggingFunction.trace(logger);
      default:
        return LoggingFunction.info(logger);
    }
  }

  private static void logDuplicateContext(ContextType contextType, Contexts contexts) {
    if (contextType == ContextType.ASYNC) {
      logger.trace("Cannot start {} as primary context! Already set: {}", contextType, contexts.primary);
    } else {
      logger.debug("Cannot start {} as primary context! Already set: {}", contextType, contexts.primary);
    }
  }

  /**
   * Registers an already built context under its own type.
   */
  protected static <E extends CollectorContext> E start(final E ctx) {
    return start(ctx.contextType, new Supplier<E>() {
      @Override
      public E get() {
        return ctx;
      }
    });
  }

  public static void stop(CollectorContext context) {
    if (context == null) {
      return;
    }
    Contexts contexts = getContexts();
    ContextType contextType = context.contextType;
    CollectorContext contextObject = contexts.currentCollectors.get(contextType);
    if (contextObject != null) {
      getContextLogger(contextType).log("Stopping context {} #{}", context.contextType, context.contextId);
      // Only the exact instance registered for the type is stopped; a different open instance is
      // left in place and logged.
      if (contextObject != context) {
        logger.error("Could not stop {}, wrong instance {} != {}", contextType, context.contextId, contextObject.contextId);
        return;
      }
      contexts.currentCollectors.remove(contextType);
      if (contextType.primary) {
        activeContexts.remove(contextObject.contextId.toString());
        contexts.primary = null;
      }
      // The slots are cleared before stop() runs. For an async context that stop() does nothing
      // while its root is still open.
      contextObject.stop();
    } else {
      logger.trace("Could not stop {} #{}. Context not set", contextType, context.contextId);
    }
  }

  public static CollectorContext get(ContextType contextType) {
    // nullable
    return getContexts().currentCollectors.get(contextType);
  }

  public static CollectorContext getPrimaryContext() {
    // nullable
    return getContexts().primary;
  }

  public static boolean isActive() {
    return getAnyActiveContext() != null;
  }

  public static boolean isActive(String remoteId) {
    // A null id is never active.
    return remoteId == null ? false : activeContexts.contains(remoteId);
  }

  /**
   * Preference order: an unstopped primary; otherwise, if the global context is started, an open
   * ORM context, then the global context. If the global context is not started, the result is null
   * even when ORM is open.
   */
  public static CollectorContext getAnyActiveContext() {
    Contexts contexts = getContexts();
    if (contexts.primary != null && !contexts.primary.isStopped()) {
      return contexts.primary;
    }
    if (!globalCollectorContext.isStarted()) {
      return null;
    }
    CollectorContext orm = contexts.currentCollectors.get(ContextType.ORM);
    return orm != null
        ? orm
        : globalCollectorContext;
  }

  public static CollectorContext getGlobalContext() {
    return globalCollectorContext != null && globalCollectorContext.isStarted() ?
        globalCollectorContext :
        null;
  }

  private static Contexts getContexts() {
    Contexts contexts = CurrentSinks.contexts.get();
    // The holder is created on first use per thread, so callers always get a non-null Contexts.
    if (contexts == null) {
      contexts = new Contexts();
      CurrentSinks.contexts.set(contexts);
    }
    return contexts;
  }

  /**
   * Per-thread state: the primary context and the currently started context of each type.
   */
  private static class Contexts {

    /**
     * This context is also stored in currentCollectors under its type; addCollectorContext and
     * stop set and clear both together.
     */
    private CollectorContext primary;
    private final Map<ContextType, CollectorContext> currentCollectors = new EnumMap<ContextType, CollectorContext>(ContextType.class);
  }
}
