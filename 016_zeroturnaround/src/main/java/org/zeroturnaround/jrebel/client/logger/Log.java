package org.zeroturnaround.jrebel.client.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the IDE client classes. Messages use "{}" placeholders; an argument left over after
 * the placeholders that is a Throwable is logged with its stack trace. Backed by java.util.logging.
 */
public class Log {

  private final Logger logger;

  protected Log(String name) {
    this.logger = Logger.getLogger(name);
  }

  public static Log getInstance(Class<?> cls) {
    return new Log(cls.getName());
  }

  public boolean isTraceEnabled() {
    return logger.isLoggable(Level.FINEST);
  }

  public boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }

  public void trace(Object message, Object... args) {
    log(Level.FINEST, message, args);
  }

  public void debug(Object message, Object... args) {
    log(Level.FINE, message, args);
  }

  public void info(Object message, Object... args) {
    log(Level.INFO, message, args);
  }

  public void warn(Object message, Object... args) {
    log(Level.WARNING, message, args);
  }

  public void error(Object message, Object... args) {
    log(Level.SEVERE, message, args);
  }

  private void log(Level level, Object message, Object[] args) {
    // The level is checked first, so disabled levels cost no formatting.
    if (!logger.isLoggable(level)) {
      return;
    }
    // A lone Throwable logs its toString as the text, with its stack trace.
    if (message instanceof Throwable && args.length == 0) {
      Throwable t = (Throwable) message;
      logger.log(level, String.valueOf(t), t);
      return;
    }
    StringBuilder sb = new StringBuilder();
    String format = String.valueOf(message);
    int argIdx = 0;
    int from = 0;
    // Same substitution as ConsoleLog: extra "{}" stay literal and extra args are dropped.
    for (int at; argIdx < args.length && (at = format.indexOf("{}", from)) >= 0; from = at + 2) {
      sb.append(format, from, at).append(args[argIdx++]);
    }
    sb.append(format.substring(from));
    // A Throwable that filled a placeholder is not passed again as thrown. For example, warn("x
    // {}", e) logs no stack trace.
    Throwable thrown = argIdx < args.length && args[args.length - 1] instanceof Throwable
        ? (Throwable) args[args.length - 1] : null;
    logger.log(level, sb.toString(), thrown);
  }
}
