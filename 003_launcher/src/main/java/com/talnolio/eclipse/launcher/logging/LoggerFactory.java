/*
 * Builds one private logback context when the class loads and hands out Logger wrappers over it.
 * The root logger is set to INFO and writes to a rolling file in the XRebel home folder. The
 * static block sets initialized only if this setup finishes without a throwable. Otherwise every
 * getInstance call returns the one shared DummyLoggerImpl. If building the file appender fails, an
 * appender that discards events is attached instead, and setup still counts as a success.
 */
package com.talnolio.eclipse.launcher.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.helpers.NOPAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TriggeringPolicy;

import com.talnolio.eclipse.launcher.plugin.XRebelMetadata;

public class LoggerFactory {

  // initialize the logger context only once
  private final static LoggerContext loggerContext = new LoggerContext();
  private final static boolean initialized;
  private final static Logger DUMMY = new DummyLoggerImpl();

  static {
    boolean success = false;
    try {
      ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger("root");
      rootLogger.setLevel(Level.INFO);
      configureRollingAppender(rootLogger);
      success = true;
    } catch (Throwable t) {
      // all loggers will be dummy
    }
    // Assigned once, after the try, so the final field is definitely set on both the success and
    // the failure path.
    initialized = success;
  }

  private LoggerFactory() {}

  /**
   * Writes to xrebel-eclipse.log and rolls it once it passes 20MB. The encoder and the triggering
   * policy are started before they are handed to the appender.
   */
  private static void configureRollingAppender(ch.qos.logback.classic.Logger rootLogger) {
    try {
      PatternLayoutEncoder encoder = createEncoder(loggerContext);
      String logFilePath = XRebelMetadata.getFile("xrebel-eclipse.log").getAbsolutePath();
      String backupLogFilePath = XRebelMetadata.getFile("xrebel-eclipse.%i.log").getAbsolutePath();

      RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
      rollingFileAppender.setContext(loggerContext);
      rollingFileAppender.setFile(logFilePath);
      rollingFileAppender.setEncoder(encoder);

      TriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>("20MB");
      triggeringPolicy.start();
      rollingFileAppender.setTriggeringPolicy(triggeringPolicy);
      
      FixedWindowRollingPolicy rollingPolicy = createRollingPolicy(rollingFileAppender, backupLogFilePath);
      rollingFileAppender.setRollingPolicy(rollingPolicy);
      // The appender is started last, after the encoder, triggering policy and rolling policy are
      // all set, because logback checks them when the appender starts.
      rollingFileAppender.start();
      rootLogger.addAppender(rollingFileAppender);
    } catch (Throwable t) {
      // Any throwable while building the file appender lands here, so loggers stay usable but
      // write nothing.
      NOPAppender<ILoggingEvent> nopAppender = new NOPAppender<ILoggingEvent>();
      nopAppender.start();
      rootLogger.addAppender(nopAppender);
    }
  }

  private static PatternLayoutEncoder createEncoder(LoggerContext ctx) {
    PatternLayoutEncoder encoderPatternLayout = new PatternLayoutEncoder();
    encoderPatternLayout.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{35} - %msg%n");
    encoderPatternLayout.setContext(ctx);
    encoderPatternLayout.start();
    return encoderPatternLayout;
  }

  /**
   * With a window from 1 to 3, each rollover shifts the backups so that xrebel-eclipse.1.log is
   * the newest and xrebel-eclipse.3.log the oldest, and the oldest one is dropped.
   */
  private static FixedWindowRollingPolicy createRollingPolicy(RollingFileAppender<ILoggingEvent> rollingFileAppender, String logFilePattern) {
    FixedWindowRollingPolicy fwRollingPolicy = new FixedWindowRollingPolicy();
    fwRollingPolicy.setMinIndex(1);
    fwRollingPolicy.setMaxIndex(3);
    fwRollingPolicy.setFileNamePattern(logFilePattern);
    fwRollingPolicy.setContext(loggerContext);
    fwRollingPolicy.setParent(rollingFileAppender);
    fwRollingPolicy.start();
    return fwRollingPolicy;
  }

  /**
   * Each call wraps the context's logger in a new DefaultLoggerImpl, and logback returns the same
   * underlying logger for the same name.
   */
  public static Logger getInstance(String name) {
    if (initialized) {
      return new DefaultLoggerImpl(loggerContext.getLogger(name));
    } else {
      return DUMMY;
    }
  }

  public static Logger getInstance(Class<?> klass) {
    if (initialized) {
      // Uses the simple class name, so PlatformInfo.class maps to the logger named PlatformInfo.
      // Two classes with the same simple name in different packages share one logger.
      return new DefaultLoggerImpl(loggerContext.getLogger(klass.getSimpleName()));
    } else {
      return DUMMY;
    }
  }
}
