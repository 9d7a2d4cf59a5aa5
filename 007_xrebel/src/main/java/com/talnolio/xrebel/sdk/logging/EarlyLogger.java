/*
 * Holds log events in memory until a real slf4j Logger is supplied, then replays them in arrival
 * order and forwards later events straight to that logger.
 */
package com.talnolio.xrebel.sdk.logging;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Log output stored in memory, to be flushed when logging is configured.
 */
public final class EarlyLogger {

  public enum Level {
    INFO, WARNING, ERROR
  }

  public static class Event {
    public final Level level;
    public final String message;
    public final Object[] args;
    public Event(Level level, String message, Object[] args) {
      this.level = level;
      this.message = message;
      this.args = args;
    }
  }

  private static final EarlyLogger INSTANCE = new EarlyLogger();

  public static EarlyLogger getInstance() {
    return INSTANCE;
  }

  /**
   * Used only while no logger is set; it is cleared once its events have been replayed.
   */
  private final List<Event> events = new ArrayList<Event>(2);
  /**
   * Volatile so that add calls on other threads see the logger once it has been set.
   */
  private volatile Logger logger = null;

  private EarlyLogger() {
  }

  /**
   * Before flushAndStartForwardingTo the event is queued. Afterwards it is written immediately at
   * its level.
   */
  public void add(Event event) {
    if (logger == null) {
      events.add(event);
    } else {
      flush(logger, event);
    }
  }

  public void info(String message, Object... args) {
    add(new Event(Level.INFO, message, args));
  }

  public void warn(String message, Object... args) {
    add(new Event(Level.WARNING, message, args));
  }

  public void error(String message, Object... args) {
    add(new Event(Level.ERROR, message, args));
  }

  /**
   * The logger is assigned before the replay, so events added after this point bypass the buffer
   * and go straight to the logger.
   */
  public void flushAndStartForwardingTo(Logger logger) {
    this.logger = logger;
    for (Event event: events) {
      flush(logger, event);
    }
    events.clear();
  }

  private void flush(Logger logger, Event event) {
    switch (event.level) {
      case INFO:
        logger.info(event.message, event.args);
        break;
      case WARNING:
        logger.warn(event.message, event.args);
        break;
      case ERROR:
        logger.error(event.message, event.args);
        break;
      default:
        // Reached only if a level is added to the enum without a matching case here.
        throw new IllegalArgumentException("Invalid log level: " + event.level);
    }
  }
}
