/*
 * Hands out one BundledAwareLogger per name, cached in a map, or the shared no-op logger while
 * useNopLogger is set.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.ILoggerFactory;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.NOPLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates loggers for the bundled SLF4J API, one per name.
 */
public class XRebelLoggerFactory implements ILoggerFactory {

  /**
   * Starts true, so loggers fetched before it is cleared stay no-ops.
   */
  public static volatile boolean useNopLogger = true;

  private final Map<String, Logger> loggers = new HashMap<String, Logger>();

  @Override
  public Logger getLogger(String name) {
    if (useNopLogger) {
      return NOPLogger.NOP_LOGGER;
    }

    Logger logger = null;
    // Lookup and insert share one lock, so concurrent calls for the same name get the same logger.
    synchronized (loggers) {
      logger = loggers.get(name);
      if (logger == null) {
        logger = new BundledAwareLogger(RebelLogger.getLogger(name), isBundledPackage(name));
        loggers.put(name, logger);
      }
    }
    return logger;
  }

  private boolean isBundledPackage(String name){
    // Names under the bundled package get the restricted level rules.
    return name != null && name.startsWith("com.talnolio.xrebel.bundled");
  }
}
