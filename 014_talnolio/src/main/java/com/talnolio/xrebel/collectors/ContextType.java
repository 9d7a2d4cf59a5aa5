/*
 * Context categories, each carrying flags for stats, async, tracing and startup inclusion. The
 * flags are set at construction, and applyProperties can then override them from configuration.
 * They live on the shared enum constants and are volatile, so a change made by applyProperties is
 * seen by every thread that reads the getters afterwards.
 */
package com.talnolio.xrebel.collectors;

import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.sdk.logging.EarlyLogger;

public enum ContextType {
  HTTP(true, true, true),
  JMS(true, false),
  QUARTZ(true, false),
  ASYNC(true, true),
  SCHEDULER(true, false),
  RABBITMQ(true, false),
  CUSTOM(true, true, true),
  ORM(false, true),
  TRACE(false, true),
  OTHER(false, false);



  public final boolean primary;
  private volatile boolean asyncEnabled = true;
  private volatile boolean traceEnabled = false;
  private volatile boolean startupEnabled;

  /**
   * The two-flag form leaves tracing off; only HTTP and CUSTOM pass a third flag that turns it on.
   */
  private ContextType(final boolean altersStats, final boolean includeInStartup) {
    primary = altersStats;
    startupEnabled = includeInStartup;
  }

  private ContextType(final boolean primary, final boolean includeInStartup, final boolean traceEnabled) {
    this(primary, includeInStartup);
    this.traceEnabled = traceEnabled;
  }


  public boolean isAsyncEnabled() {
    return asyncEnabled;
  }

  public boolean isTraceEnabled() {
    return traceEnabled;
  }

  public boolean isStartupEnabled() {
    return startupEnabled;
  }

  public static void applyProperties(PropertySourceReader props, boolean includeAllInStartup) {
    for (ContextType type : values()) {
      applyAsyncProperty(props, type);
      applyTraceProperty(props, type);

      // This can only widen startup inclusion; no property turns startup off for a type.
      if (includeAllInStartup) {
        type.startupEnabled = true;
      }
    }
  }

  private static void applyTraceProperty(PropertySourceReader props, ContextType type) {
    // setting for all types, defaulting to the type's own setting
    final boolean allEnabled = props.getBooleanProperty("xrebel.traces.all", type.traceEnabled);
    // if option is specified individually for the type, use that
    boolean traceEnabled = props.getBooleanProperty("xrebel.traces." + type.name().toLowerCase(), allEnabled);

    // Example: with xrebel.traces.all=true and no xrebel.traces.orm key, ORM becomes enabled and
    // the change is logged.
    if (traceEnabled != type.traceEnabled) {
      EarlyLogger.getInstance().info("traceEnabled={} for {}", traceEnabled, type);
      type.traceEnabled = traceEnabled;
    }
  }

  private static void applyAsyncProperty(PropertySourceReader props, ContextType type) {
    // The default of true means a property can only disable async for a type, never re-enable it.
    if (!props.getBooleanProperty("xrebel.async." + type.name().toLowerCase(), true)) {
      EarlyLogger.getInstance().info("Async disabled for {}", type);
      type.asyncEnabled = false;
    }
  }
}
