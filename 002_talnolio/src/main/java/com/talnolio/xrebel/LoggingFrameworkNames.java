/*
 * Maps logging-framework class names to short labels such as log-slf4j. The map is filled once in
 * a static block and answers which label a dotted class name belongs to.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.JavassistNames;

import java.util.HashMap;
import java.util.Map;

public final class LoggingFrameworkNames {
  private static final Map<String, String> frameworksByClass = new HashMap<String, String>();

  static {
    frameworksByClass.put(JavassistNames.dotJoin("org.apache", "log4j.LogManager"), "log-log4j");
    frameworksByClass.put(JavassistNames.dotJoin("org.apache", "logging.log4j.LogManager"), "log-log4j2");
    frameworksByClass.put(JavassistNames.dotJoin("org.apache", "commons.logging.LogFactory"), "log-commons-logging");
    frameworksByClass.put(JavassistNames.dotJoin("org", "slf4j.LoggerFactory"), "log-slf4j");
    frameworksByClass.put(JavassistNames.dotJoin("ch", "qos.logback.classic.Logger"), "log-logback");
    frameworksByClass.put(JavassistNames.dotJoin("ch", "qos.logback.access.AccessConstants"), "log-logback-access");
    frameworksByClass.put(JavassistNames.dotJoin("java", "util.logging.LogRecord"), "log-util-logging");
  }

  /**
   * Matches by prefix, so longer names that start with a key also match. Returns null for a null
   * or unmatched name; if several keys were prefixes of one name, the label returned would depend
   * on the unspecified HashMap iteration order.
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
