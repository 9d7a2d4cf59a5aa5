/*
 * Defines the kinds of collector context and the per-kind switches read at run time: whether the
 * kind is primary, may start on its own, collects traces and allows async work. Constructor
 * arguments fix primary, startup and, optionally, trace, and async starts on for every kind.
 * configure then overrides these from properties, and contexts copy trace and async when they are
 * created.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.sdk.LoggerFactory;

/**
 * Types of collector contexts. Only one context of a primary type can be
 * the primary context of a thread at a time.
 */
public enum ContextType {
    /**
     * Arguments are primary, startup enabled and, where given, trace enabled. For example, HTTP is
     * primary with startup and tracing on, while ORM is not primary, may start, and has tracing
     * off.
     */
    HTTP(true, true, true), JMS(true, false), QUARTZ(true, false), ASYNC(true, true), SCHEDULER(true, false), RABBITMQ(true, false), CUSTOM(true, true), ORM(false, true), TRACE(false, true), OTHER(false, false);

    public final boolean primary;

    private volatile boolean asyncEnabled = true;

    private volatile boolean traceEnabled = false;

    private volatile boolean startupEnabled;

    ContextType(boolean primary, boolean contextStartupEnabled) {
        this.primary = primary;
        this.startupEnabled = contextStartupEnabled;
    }

    ContextType(boolean primary, boolean contextStartupEnabled, boolean traceEnabled) {
        this(primary, contextStartupEnabled);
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
     * When overrideContextStartup is true every kind may start; when false the startup flags keep
     * their current values.
     */
    public static void configure(PropertySourceReader props, boolean overrideContextStartup) {
        for (ContextType ct : values()) {
            configureAsync(props, ct);
            configureTracing(props, ct);
            if (overrideContextStartup) ct.startupEnabled = true;
        }
    }

    /**
     * The per-kind key wins over xrebel.traces.all, which in turn defaults to the current flag.
     * For example, with only xrebel.traces.all=false set, HTTP turns tracing off, while also
     * setting xrebel.traces.http=true keeps it on.
     */
    private static void configureTracing(PropertySourceReader props, ContextType ct) {
        final boolean everyTrace = props.getBooleanOrDefault("xrebel.traces.all", ct.traceEnabled);
        final boolean traceEnabled = props.getBooleanOrDefault("xrebel.traces." + ct.name().toLowerCase(), everyTrace);
        if (traceEnabled != ct.traceEnabled) {
            LoggerFactory.getInstance().info("traceEnabled={} for {}", traceEnabled, ct);
            ct.traceEnabled = traceEnabled;
        }
    }

    /**
     * Can only switch async off: a per-kind value of true, or no key at all, leaves the flag
     * unchanged.
     */
    private static void configureAsync(PropertySourceReader props, ContextType ct) {
        if (!props.getBooleanOrDefault("xrebel.async."+ct.name().toLowerCase(), true)) {
            LoggerFactory.getInstance().info("Async disabled for {}", ct);
            ct.asyncEnabled = false;
        }
    }
}
