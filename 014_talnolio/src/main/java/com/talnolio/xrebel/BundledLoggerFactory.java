/*
 * Hands out loggers by name. Until enableRealLoggers is called, every name gets the shared no-op
 * logger. After that, each name gets one cached LoggerAdapter wrapping a RebelLogger. The switch
 * is a static volatile flag that the shown code only ever turns off, and a logger handed out
 * before the switch stays a no-op logger.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.ILoggerFactory;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.logging.RebelLogger;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.NOPLogger;

import java.util.HashMap;
import java.util.Map;

public class BundledLoggerFactory implements ILoggerFactory {

  private final Map<String, Logger> loggers = new HashMap<String, Logger>();

  private static volatile boolean useNopLogger = true;

  public Logger getLogger(String name) {
    if (useNopLogger) {
      // until real loggers are enabled, a no-op logger is returned
      return NOPLogger.NOP_LOGGER;
    }
    // HashMap is not thread-safe, so the lookup and the insert happen under the map's lock, and
    // each name is bound to a single adapter.
    synchronized (loggers) {
      Logger logger = loggers.get(name);
      if (logger == null) {
        logger = new LoggerAdapter(RebelLogger.create(name), isBundledLogger(name));
        loggers.put(name, logger);
      }
      return logger;
    }
  }

  /**
   * Enables real loggers.
   */
  public static void enableRealLoggers() {
    useNopLogger = false;
  }

  private boolean isBundledLogger(String name) {
    return name != null && name.startsWith("com.talnolio.xrebel.bundled");
  }

}
