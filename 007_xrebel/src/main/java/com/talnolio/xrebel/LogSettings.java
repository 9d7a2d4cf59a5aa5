/*
 * Turns the logging configuration into static state that loggers query. init parses the global
 * level and class prefixes, records the output streams and console flags, and fills a table of
 * per-logger-name levels; RebelLogger.initialize calls it. Levels are ints from 0 (off) to 6
 * (trace), and a message is shown when its level is not above the logger's. The getters return
 * defaults until init has run.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.LogStreams;
import com.talnolio.xrebel.sdk.logging.InternalLoggingConfiguration;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Level and output settings of the logging system.
 */
public class LogSettings {

  // Indexed by level: 0 off, 1 echo, 2 error, 3 warn, 4 info, 5 debug, 6 trace.
  private static final String[] LEVEL_NAMES = new String[]{"", "ECHO ", "ERROR", "WARN ", "INFO ", "DEBUG", "TRACE"};

  /**
   * Global level for any logger name without a matching entry in loggerLevels; 0 turns logging
   * off.
   */
  private static int currentLevel;

  /**
   * Lower-cased logger-name prefixes mapped to levels. It is a TreeMap so iteration runs in
   * ascending key order, which getLevelForLogger relies on.
   */
  private static final Map<String, Integer> loggerLevels = new TreeMap<String, Integer>();

  private static boolean stdoutDisabled;

  /** Whether all non-internal classes are logged. */
  private static volatile boolean all;

  /** Array of prefixes (path names) that should be logged. */
  private static String[] loggerPrefixes;

  /** Whether trace level or class based logging is on. */
  private static boolean verbose;

  private static boolean initialized;

  private static boolean logToConsole;
  private static InternalLoggingConfiguration configuration;
  private static PrintStream stdout = System.out;
  private static PrintStream stderr = System.err;

  public static String prefix = "XRebel: ";

  /**
   * Initialize.
   */
  static void init(InternalLoggingConfiguration configuration, LogStreams streams) {
    LogSettings.configuration = configuration;
    boolean isAll = false;
    String[] loggerPrefixes = null;
    // Default level is debug (5) when no rebelLog value is given.
    int level = 5;

    initialized = true;

    String rebelLog = configuration.rebelLog;
    if (rebelLog != null) {
      level = parseLevel(rebelLog);
      if (level == -1) {
        if ("all".equals(rebelLog)) {
          isAll = true;
        } else {
          // A value that is not a level name is read as a comma list of class prefixes in slash
          // form, e.g. "com.a,org.b" becomes {"com/a", "org/b"}, and the level drops to info (4);
          // "all" instead enables every non-internal class.
          loggerPrefixes = rebelLog.replace('.', '/').split(",");
        }
        level = 4;
      }
    }

    // Trace configuration overrides any rebelLog value, including "false".
    if (configuration.traceLogEnabled) {
      level = 6;
    }

    currentLevel = level;

    LogSettings.all = isAll;
    LogSettings.loggerPrefixes = loggerPrefixes;
    // Verbose means trace level or any class-based logging, either all or prefixes.
    verbose = level == 6 || (isAll || loggerPrefixes != null);

    stdoutDisabled = !configuration.stdoutEnabled;

    stdout = streams.getOutStream();
    stderr = streams.getErrStream();
    prefix = streams.getProductName() + ": ";
    logToConsole = configuration.logToConsole;

    applyLogNameLevels();
  }

  /**
   * Parses textual level representation into int value.
   *
   * @param rebelLog Textual level
   * @return Parsed level value or -1 if not matched on out of the listed standards
   */
  private static int parseLevel(String rebelLog) {
    int level = -1;
    if ("false".equals(rebelLog)) {
      level = 0;
    } else if ("echo".equals(rebelLog)) {
      level = 1;
    } else if ("true".equals(rebelLog)) {
      level = 5;
    } else if ("error".equals(rebelLog)) {
      level = 2;
    } else if ("warn".equals(rebelLog)) {
      level = 3;
    } else if ("info".equals(rebelLog)) {
      level = 4;
    } else if ("debug".equals(rebelLog)) {
      level = 5;
    } else if ("trace".equals(rebelLog)) {
      level = 6;
    }
    return level;
  }

  public static boolean isEnabled(int msgLevel, int loggerLevel) {
    // A message passes when its level is non-negative and not above the logger level; e.g. logger
    // level 4 accepts warn (3) but not debug (5).
    return loggerLevel >= msgLevel && msgLevel >= 0;
  }

  public static boolean isLoggingEnabled() {
    return currentLevel != 0;
  }

  public static boolean isErrorLevel(int n) {
    return n >= 2;
  }

  public static boolean isWarnLevel(int n) {
    return n >= 3;
  }

  public static boolean isInfoLevel(int n) {
    return n >= 4;
  }

  public static boolean isDebugLevel(int n) {
    return n >= 5;
  }

  public static boolean isTraceLevel(int n) {
    // Unlike the other checks this tests equality, since 6 is the highest level.
    return n == 6;
  }

  public static boolean isStdoutDisabled() {
    return stdoutDisabled;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static boolean isVerbose() {
    return verbose;
  }

  public static boolean isLoggableClass(String clazz) {
    // Expects slash-separated class names, the same form init converted loggerPrefixes to; with
    // all set, only internal class names are excluded.
    if (all) {
      return !isInternalClass(clazz);
    }

    if (loggerPrefixes != null) {
      for (String prefix : loggerPrefixes) {
        if (clazz.startsWith(prefix)) {
          return true;
        }
      }
    }

    return false;
  }

  public static String levelName(int n) {
    // Valid only for 0 to 6; any other n throws ArrayIndexOutOfBoundsException.
    return LEVEL_NAMES[n];
  }

  public static int getLevelForLogger(String n) {
    int result = currentLevel;
    if (!StringUtils.isBlank(n)) {
      String l = n.toLowerCase(Locale.ENGLISH);
      // Every matching key is visited in ascending order and the last one wins. Matching keys are
      // all prefixes of one another, so the longest sorts last: with "com.a" at 2 and "com.a.b" at
      // 5, logger "com.A.b.C" is lower-cased and gets 5.
      for (Map.Entry<String, Integer> e : loggerLevels.entrySet()) {
        if (l.startsWith(e.getKey())) {
          result = e.getValue();
        }
      }
    }
    return result;
  }

  private static boolean isInternalClass(String className) {
    return className.equals("refl") ||
            className.startsWith("java") ||
            className.startsWith("javax") ||
            className.startsWith("sun") ||
            className.startsWith("org/zeroturnaround") ||
            className.startsWith("com/talnolio");
  }

  private static void applyLogNameLevels() {
    // Registered from off up to trace, so a name listed at several levels keeps the highest,
    // because put overwrites earlier entries.
    registerLogNames(configuration.logNamesOff, 0);
    registerLogNames(configuration.logNamesError, 2);
    registerLogNames(configuration.logNamesWarn, 3);
    registerLogNames(configuration.logNamesInfo, 4);
    registerLogNames(configuration.logNamesDebug, 5);
    registerLogNames(configuration.logNamesTrace, 6);
  }

  private static void registerLogNames(String logNames, int level) {
    if (logNames == null) {
      return;
    }
    // Blank entries are skipped, so "a,,b" registers only "a" and "b"; the other entries are
    // lower-cased but not trimmed.
    String[] l = logNames.split("\\,");
    for (String n : l) {
      if (!StringUtils.isBlank(n)) {
        loggerLevels.put(n.toLowerCase(Locale.ENGLISH), level);
      }
    }
  }

  public static boolean isLogToConsole() {
    return logToConsole;
  }

}
