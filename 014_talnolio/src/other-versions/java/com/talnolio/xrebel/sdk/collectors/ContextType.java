/*
 * Kinds of collector context, each marked primary or secondary, with per-kind switches for async,
 * tracing and startup. Constructors set the defaults, and tracing stays off unless the
 * three-argument form is used. configure then overrides the switches from properties on the shared
 * enum constants, so values read before it runs are the constructor defaults.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.sdk.logging.EarlyLogger;

public enum ContextType {
  HTTP             (true, true, true),
  JMS              (true, false),
  QUARTZ           (true, false),
  ASYNC            (true, true),
  SCHEDULER        (true, false),
  RABBITMQ         (true, false),

  CUSTOM           (true, true, true),
  // secondary contexts
  ORM              (false, true),
  TRACE            (false, true),
  OTHER            (false, false);

  public final boolean primary;
  /**
   * Starts true for every kind, and configureAsync can only turn it off.
   */
  private volatile boolean asyncEnabled = true;
  private volatile boolean traceEnabled = false;
  private volatile boolean startupEnabled;


  ContextType(boolean primary, boolean startupEnabled) {
    this.primary = primary;
    this.startupEnabled = startupEnabled;
  }

  /**
   * Only kinds built with this constructor (HTTP and CUSTOM) trace by default, because the
   * two-argument form leaves traceEnabled false.
   */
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

  /**
   * A true startupEnabled forces startup on for every kind, while false keeps each kind's
   * constructor default.
   */
  public static void configure(PropertySourceReader configProperties, boolean startupEnabled) {
    for (ContextType contextType : ContextType.values()) {
      configureAsync(configProperties, contextType);
      configureTracing(configProperties, contextType);
      if (startupEnabled) {
        contextType.startupEnabled = true;
      }
    }
  }

    private static void configureTracing(PropertySourceReader configProperties, ContextType contextType) {
        // Precedence example for ASYNC, whose default is false: xrebel.traces.all=true with no
        // xrebel.traces.async gives true, and xrebel.traces.async=false overrides it back to
        // false.
        boolean traceForAll = configProperties.getBoolean("xrebel.traces.all", contextType.traceEnabled);
        boolean thisTraceEnabled = configProperties.getBoolean("xrebel.traces." + contextType.name().toLowerCase(), traceForAll);
        // The flag is written and logged only when it actually changes.
        if (thisTraceEnabled != contextType.traceEnabled) {
            EarlyLogger.getInstance().info("traceEnabled={} for {}", thisTraceEnabled, contextType);
            contextType.traceEnabled = thisTraceEnabled;
        }
    }

  private static void configureAsync(PropertySourceReader configProperties, ContextType contextType) {
    // Reads keys such as "xrebel.async.jms" and defaults to true; only false is written back, so a
    // true value never re-enables a kind.
    boolean isAsyncEnabled = configProperties.getBoolean("xrebel.async." + contextType.name().toLowerCase(), true);
    if (!isAsyncEnabled) {
      EarlyLogger.getInstance().info("Async disabled for {}", contextType);
      contextType.asyncEnabled = isAsyncEnabled;
    }
  }
}
