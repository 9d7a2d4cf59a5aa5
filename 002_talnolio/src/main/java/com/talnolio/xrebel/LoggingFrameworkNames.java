package com.talnolio.xrebel;

import com.talnolio.xrebel.util.NoConflict;

import java.util.HashMap;
import java.util.Map;

public final class LoggingFrameworkNames {
  /**
   * Keys are class-name prefixes; the first one that matches wins, and iteration order is not
   * fixed.
   */
  private static final Map<String, String> frameworksByClass = new HashMap<String, String>();

  static {
    frameworksByClass.put(NoConflict.unshaded("org.apache", "log4j.LogManager"), "log-log4j");
    frameworksByClass.put(NoConflict.unshaded("org.apache", "logging.log4j.LogManager"), "log-log4j2");
    frameworksByClass.put(NoConflict.unshaded("org.apache", "commons.logging.LogFactory"), "log-commons-logging");
    frameworksByClass.put(NoConflict.unshaded("org", "slf4j.LoggerFactory"), "log-slf4j");
    frameworksByClass.put(NoConflict.unshaded("ch", "qos.logback.classic.Logger"), "log-logback");
    frameworksByClass.put(NoConflict.unshaded("ch", "qos.logback.access.AccessConstants"), "log-logback-access");
    // java.util.logging is part of the JDK, so it is reported whenever its LogRecord class is
    // loaded.
    frameworksByClass.put(NoConflict.unshaded("java", "util.logging.LogRecord"), "log-util-logging");
  }

  /**
   * Returns null for a null name or when nothing matches.
   */
  public static String frameworkFor(String clazz) {
    if (clazz != null) {
      for (Map.Entry<String, String> entry : frameworksByClass.entrySet()) {
        if (clazz.startsWith(entry.getKey())) {
          return entry.getValue();
        }
      }
    }
    return null;
  }
}
