/*
 * Kinds of collector context. Each has a fixed primary flag and three switches (async, trace,
 * startup) that configure() can override from properties. CollectorContext copies the trace and
 * async switches when it is built, so configure() affects only contexts created afterwards.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.sdk.logging.EarlyLogger;

public enum ContextType {

  /**
   * HTTP is the only type tracing by default; the two-argument constructor leaves traceEnabled
   * false.
   */
  HTTP(true, true, true),
  JMS(true, false),
  QUARTZ(true, false),
  ASYNC(true, true),
  SCHEDULER(true, false),
  RABBITMQ(true, false), // new context to trace RabbitMQ consumer
  CUSTOM(true, true), // custom traces
  ORM(false, true),
  TRACE(false, true),
  OTHER(false, false);

  /**
   * Primary types compete for the one primary slot per thread in CurrentSinks, so only one of them
   * can be open on a thread at a time.
   */
  public final boolean primary;
  private volatile boolean asyncEnabled = true;
  private volatile boolean traceEnabled = false;
  private volatile boolean startupEnabled;

  ContextType(boolean primary, boolean startupEnabled) {
    this.primary = primary;
    this.startupEnabled = startupEnabled;
  }

  ContextType(boolean primary, boolean startupEnabled, boolean traceEnabled) {
    this(primary, startupEnabled);
    this.traceEnabled = traceEnabled;
  }

  boolean isAsyncEnabled() {
    return asyncEnabled;
  }

  boolean isTraceEnabled() {
    return traceEnabled;
  }

  public boolean isStartupEnabled() {
    return startupEnabled;
  }

  public static void configure(PropertySourceReader reader, boolean enableStartupTracing) {
    for (ContextType type : ContextType.values()) {
      configureAsync(reader, type);
      configureTracing(reader, type);
      // Startup tracing can only be switched on here, never off.
      if (enableStartupTracing) {
        type.startupEnabled = true;
      }
    }
  }

  private static void configureTracing(PropertySourceReader reader, ContextType type) {
    // The per-type key, named after the lower-cased enum name, overrides the all-types key, which
    // overrides the built-in default. For example, all-types true with the ORM key false leaves
    // ORM off.
    boolean enabled = reader.getBoolean("xrebel.traces.all", type.traceEnabled);
    enabled = reader.getBoolean("xrebel.traces." + type.name().toLowerCase(), enabled);

    if (enabled != type.traceEnabled) {
      EarlyLogger.getInstance().info("traceEnabled={} for {}", enabled, type);
      type.traceEnabled = enabled;
    }
  }

  private static void configureAsync(PropertySourceReader reader, ContextType type) {
    // async ON by default
    boolean enabled = reader.getBoolean("xrebel.async." + type.name().toLowerCase(), true);
    // Properties can only turn async off; nothing here sets it back to true.
    if (!enabled) {
      EarlyLogger.getInstance().info("Async disabled for {}", type);
      type.asyncEnabled = false;
    }
  }

}
