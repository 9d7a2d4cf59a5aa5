package com.talnolio.xrebel.bundled.org.slf4j.impl;

import com.talnolio.xrebel.BundledLoggerFactory;
import com.talnolio.xrebel.bundled.org.slf4j.ILoggerFactory;
import com.talnolio.xrebel.bundled.org.slf4j.spi.LoggerFactoryBinder;

/**
 * Binds the agent's relocated SLF4J API to the agent's own log (BundledLoggerFactory), the way an
 * SLF4J 1.7 binding does.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

  /**
   * Created when the class loads. getSingleton always returns this one instance.
   */
  private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

  /**
   * The SLF4J API version this binding is compiled for.
   */
  public static String REQUESTED_API_VERSION = "1.6.99";

  /**
   * One factory for the binder's lifetime, shared by every getLoggerFactory call.
   */
  private final ILoggerFactory loggerFactory = new BundledLoggerFactory();

  private StaticLoggerBinder() {
  }

  public static StaticLoggerBinder getSingleton() {
    return SINGLETON;
  }

  @Override
  public ILoggerFactory getLoggerFactory() {
    return loggerFactory;
  }

  @Override
  public String getLoggerFactoryClassStr() {
    // Must name the class that loggerFactory actually is.
    return BundledLoggerFactory.class.getName();
  }
}
