/*
 * Collects log statements from slf4j, log4j and java.util.logging into the current primary
 * collector context as LogbookEntry objects. Each public notify method passes its library label to
 * notify. notify drops the statement when there is no primary context or when the calling class is
 * blacklisted or undetectable. Otherwise it records the label and adds an entry to a per-context
 * collector capped at config.maxEntries. makeLogbookEntry builds the entry from the template, the
 * parameters and a trailing throwable, turning parameters into truncated strings or, when
 * config.graphEnabled, into JSON log maps. Exceptions and NoClassDefFoundError are logged rather
 * than thrown to the logging caller.
 */
package com.talnolio.xrebel.sdk.logbook;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logbook.CallerClassFinder;
import com.talnolio.xrebel.logbook.LogbookEntry;
import com.talnolio.xrebel.logbook.LogbookEntryCollector;
import com.talnolio.xrebel.logbook.LoggingBlacklist;
import com.talnolio.xrebel.logbook.ObjectFormatter;
import com.talnolio.xrebel.logbook.json.JsonTransformer;
import com.talnolio.xrebel.reporting.StatisticsCache;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.traces.TraceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@Singleton
public class LogbookEventHandler {

  private static final Logger log = LoggerFactory.getLogger("XrLogbook");

  /**
   * Frame depth handed to CallerClassFinder from isCallerBlacklisted. It assumes the fixed chain
   * of isCallerBlacklisted, notify and one public notify method, so adding or removing a method on
   * that path shifts which class gets checked.
   */
  private final static int LOGBOOK_EVENT_HANDLER_CALL_STACK_DEPTH = 4;
  private final RebelConfiguration config;
  private final JsonTransformer jsonTransformer;
  private final LoggingBlacklist loggingBlacklist;
  private final StatisticsCache statisticsCache;

  /**
   * Factory handed to every getCollector call through LazyInitializeCollector. It always builds a
   * LogbookEntryCollector.
   */
  private final Callable<Collector<LogbookEntry>> entrySupplier = new Callable<Collector<LogbookEntry>>() {
    @Override
    public Collector<LogbookEntry> call() throws Exception {
      return new LogbookEntryCollector();
    }
  };

  @Inject
  public LogbookEventHandler(RebelConfiguration config, LoggingBlacklist loggingBlacklist, Optional<StatisticsCache> statisticsCache) {
    this.config = config;
    jsonTransformer = new JsonTransformer(config);
    this.loggingBlacklist = loggingBlacklist;
    // An absent statistics cache becomes null, which notify checks before adding a label.
    this.statisticsCache = statisticsCache.orNull();
  }

  public void notifySlf4j(LogEntryData.LogLevel level, Object template, Object... params) {
    notify("slf4j", level, template, params);
  }

  public void notifyLog4j1(LogEntryData.LogLevel level, Object template, Object... params) {
    notify("log4j", level, template, params);
  }

  public void notifySystemLogging(LogEntryData.LogLevel level, Object template, Object... params) {
    notify("java.util.logging", level, template, params);
  }

  private void notify(String library, LogEntryData.LogLevel level, Object template, Object... params) {
    try {
      // Without a primary context there is nowhere to store the entry, so the statement is
      // ignored.
      CollectorContext cctx = CurrentSinks.getPrimaryContext();
      if (cctx == null)
        return;

      if (isCallerBlacklisted())
        return;

      // The statistics cache is optional and null when absent; only log statements that pass the
      // two checks above mark their library as in use.
      if (statisticsCache != null) {
        statisticsCache.addLabel(library);
      }

      Collector<LogbookEntry> collector = cctx.getCollector(LogbookEntry.class, new LazyInitializeCollector<LogbookEntry>(entrySupplier));
      // When the collector reaches config.maxEntries, the oldest entry is evicted before the new
      // one is added. Lazy creation always yields a LogbookEntryCollector, which makes the
      // cast valid.
      if (collector.count() < config.maxEntries) {
        collector.add(makeLogbookEntry(level, template, params));
      } else {
        ((LogbookEntryCollector) collector).evictOldest();
        collector.add(makeLogbookEntry(level, template, params));
      }
    } catch (Exception e) {
      log.warn("Unable to collect log statement", e);
    } catch (NoClassDefFoundError e) {
      log.warn("Tried to use non-existing class while logging", e);
    }
  }

  private boolean isCallerBlacklisted() {
    String caller = CallerClassFinder.getCallerClassName(LOGBOOK_EVENT_HANDLER_CALL_STACK_DEPTH);
    log.trace("Caller class: {}", caller);
    // An undetected caller is treated as blacklisted, so its statement is dropped.
    if (caller == null) {
      log.trace("Caller class not detected");
      return true;
    }
    return loggingBlacklist.isBlacklisted(caller);
  }

  private LogbookEntry makeLogbookEntry(LogEntryData.LogLevel level, Object template, Object... params) {
    MethodInfo method = getCalledMethodInfo();
    String logEntryTemplate = null;
    if (template != null) {
      // The template is cut to config.maxLogLength; a null template stays null.
      logEntryTemplate = ObjectFormatter.truncate(template, config.maxLogLength);
    }
    if (params == null || params.length == 0) {
      return new LogbookEntry(method, logEntryTemplate, null, level);
    } else if (level == LogEntryData.LogLevel.STDERR || level == LogEntryData.LogLevel.STDOUT){
      if (config.graphEnabled && isObjectGraphEnabled(params[0])) {
        return new LogbookEntry(method, null, new Object[] { jsonTransformer.toLogMap(params[0])} , level);
      }
      return new LogbookEntry(method, ObjectFormatter.truncate(params[0], config.maxLogLength), null, level);
    } else {
      int paramsLength = params.length;
      Throwable throwable = null;
      // A trailing Throwable is split off as the entry's throwable and excluded from the converted
      // parameters. For example, params {id, ex} give one parameter plus ex. getStackTrace fills
      // in the trace now, and its result is discarded.
      if (params[paramsLength - 1] instanceof Throwable) {
        throwable = (Throwable)params[paramsLength - 1];
        throwable.getStackTrace();
        --paramsLength;
      }
      Object[] loggedParameters = convertLoggedObjects(params, paramsLength);
      return new LogbookEntry(method, logEntryTemplate, loggedParameters, level, throwable);
    }
  }

  private MethodInfo getCalledMethodInfo() {
    TraceContext traceContext = (TraceContext) CurrentSinks.get(ContextType.TRACE);
    if (traceContext == null)
      return null;
    // Without a trace context the entry has no method info. Otherwise the current trace node, or
    // the root when none is current, supplies it.
    return traceContext.traceTree.currentOrRoot().methodInfo();
  }

  private Object[] convertLoggedObjects(Object[] params, int paramsLength) {
    return config.graphEnabled ? convertObjectsToGraphs(params, paramsLength) : convertObjectsToStrings(params, paramsLength);
  }

  /**
   * Graph-eligible parameters are always added and never count against config.maxLogLength. Only
   * text and the 4-character null placeholder for a failed graph use up the budget. Text and
   * placeholders are skipped once the budget is spent.
   */
  private Object[] convertObjectsToGraphs(Object[] params, int paramsLength) {
    List objects = new ArrayList();
    int size = 0;
    for (int i = 0; i < paramsLength; i++) {
      Object param = params[i];
      if (isObjectGraphEnabled(param)) {
        Object graph = jsonTransformer.toLogMap(param);
        if (graph != null) {
          objects.add(graph);
        } else if (size < config.maxLogLength) {
          objects.add("null");
          size += 4;
        }
      } else if (size < config.maxLogLength) {
        String str = ObjectFormatter.truncate(param, config.maxLogLength - size);
        objects.add(str);
        size += str.length();
      }
    }
    return objects.toArray();
  }

  private Object[] convertObjectsToStrings(Object[] params, int paramsLength) {
    List<String> objects = new ArrayList<String>();
    int size = 0;
    // The length budget is shared across parameters. With maxLogLength 10 and a first string of 6
    // characters, the next parameter is truncated with a limit of 4. Once size reaches 10, the
    // remaining parameters are dropped.
    for (int i = 0; i < paramsLength && size < config.maxLogLength; i++) {
      String str = ObjectFormatter.truncate(params[i], config.maxLogLength - size);
      objects.add(str);
      size += str.length();
    }
    return objects.toArray();
  }

  private boolean isObjectGraphEnabled(Object param) {
    // Null parameters never become graphs, so in graph mode they go through the text path.
    if (param == null) {
      return false;
    }
    // JDK types get no graph, except collections and maps; char arrays are always formatted as text.
    if (JsonTransformer.isJavaClass(param) && !JsonTransformer.isContainer(param)) {
      return false;
    }
    if (param instanceof char[]) {
      return false;
    }
    return true;
  }
}
