/*
 * Records log output into the LogEntryCollector of the current primary collector context. Up to
 * configuration.maxLogEntries entries are stored there, and after that only a dropped count grows.
 * Each entry carries the calling method from an optional MethodInfoSource, plus either truncated
 * text or a formatted value. The most recently constructed instance is also returned by
 * getInstance, which gives null before any construction.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.util.Ref;

@Singleton
public class LogStatementCollector {

  private static final Logger log = LoggerFactory.getLogger("XrLogbook");

  private final RebelConfiguration configuration;
  private final ValueFormatter valueFormatter;
  private MethodInfoSource methodInfoSource;
  private static LogStatementCollector instance;

  /**
   * Each get() on this ref builds a new LogEntryCollector for the context to use.
   */
  private final Ref<Collector<LogEntry>> collectorRef = new CollectorFactory();
  
  @Inject
  public LogStatementCollector(RebelConfiguration configuration) {
    this.configuration = configuration;
    this.valueFormatter = new ValueFormatter(configuration);
    instance = this;
  }
  
  public static LogStatementCollector getInstance() {
    return instance;
  }

  /* Optional source of the calling method recorded with each log entry. */
  @Inject(optional = true)
  public void setMethodInfoSource(MethodInfoSource methodInfoSource) {
    this.methodInfoSource = methodInfoSource;
  }
  
  public void collect(LogEntryData.Kind kind, Object message, Object value) {
    try {
      CollectorContext collectorContext = CurrentSinks.getPrimaryContext();
      // With no primary context the statement is dropped and not counted.
      if (collectorContext == null) return;

      LogEntryCollector collector = (LogEntryCollector) collectorContext.getCollector(LogEntry.class, collectorRef);

      // Example: with maxLogEntries 100, entries 1 to 100 are stored and the 101st only increments
      // the truncated count.
      if (collector.size() < configuration.maxLogEntries) {
        collector.addEntry(createEntry(kind, message, value));
      } else {
        collector.incrementTruncated();
      }
    } catch (Exception e) {
      log.warn("Unable to collect log statement", e);
    }
  }

  private LogEntry createEntry(LogEntryData.Kind kind, Object message, Object value) {
    MethodInfo frame = null;
    if (methodInfoSource != null) {
      frame = methodInfoSource.getMethodInfo();
    }
    // A non-null message wins and the value is ignored. Otherwise, with log graphs enabled, a
    // collectable value is formatted structurally. Otherwise the value's string form is truncated,
    // and a null value gives null text.
    if (message != null) {
      return new LogEntry(frame, StringTruncator.truncate(message, configuration.maxLogEntrySize), null, kind);
    } else if (configuration.logGraphEnabled && isCollectable(value)) {
      return new LogEntry(frame, null, valueFormatter.format(value), kind);
    } else {
      return new LogEntry(frame, StringTruncator.truncate(value, configuration.maxLogEntrySize), null, kind);
    }
  }

  /**
   * Null values and values that are opaque and also not printable are left to the plain-text
   * branch.
   */
  private boolean isCollectable(Object value) {
    if (value == null) {
      return false;
    }
    if (ValueFormatter.isOpaque(value) && !ValueFormatter.isPrintable(value)) {
      return false;
    }
    return true;
  }
  
  /**
   * Raw Ref whose isInitialized is always true and whose get() never reuses a collector.
   */
  private static final class CollectorFactory implements Ref {
    public Collector<LogEntry> createCollector() {
      return new LogEntryCollector();
    }

    @Override
    public boolean isInitialized() {
      return true;
    }

    @Override
    public Object get() {
      return createCollector();
    }
  }
}
