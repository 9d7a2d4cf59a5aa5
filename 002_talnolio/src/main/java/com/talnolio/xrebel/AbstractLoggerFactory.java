/*
 * Caches one SLF4J-style logger per name and creates each one on its first request. Each logger is
 * an adapter that forwards to a single SDK logger supplied by the subclass. Lookups and inserts
 * happen under a lock on the map, so concurrent callers asking for the same name get the same
 * instance.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.ILoggerFactory;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractLoggerFactory implements ILoggerFactory {
  
  private Map<String, Logger> loggers = new HashMap<String, Logger>();
  /**
   * Built once, during construction, and shared by every adapter this factory hands out.
   */
  private com.talnolio.xrebel.sdk.Logger sdkLogger = createSdkLogger();

  public Logger getLogger(String name) {
    Logger logger;
    // The check and the insert sit in one synchronized block; split apart, two threads could both
    // miss and create separate adapters for one name.
    synchronized(loggers) {
      logger = loggers.get(name);
      if (logger == null) {
        logger = createLogger(name);
        loggers.put(name, logger);
      }
    }
    return logger;
  }
  
  private Logger createLogger(String name) {
    return new Slf4jLoggerAdapter(name, sdkLogger);
  }

  private String shortName(String name) {
    if (!name.equalsIgnoreCase(Logger.ROOT_LOGGER_NAME)) {
      String n = name;
      int i = n.lastIndexOf(".");
      if (i > -1) {
        return n.substring(i + ".".length()); /* we assume single character ('.') separator */
      }
      else return n;
    }
    return null;
  }
  
  /**
   * Subclasses supply the SDK logger; it is invoked from the field initializer, so during
   * construction.
   */
  protected abstract com.talnolio.xrebel.sdk.Logger createSdkLogger();

}
