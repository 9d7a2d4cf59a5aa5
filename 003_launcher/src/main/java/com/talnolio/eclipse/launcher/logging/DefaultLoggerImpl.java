package com.talnolio.eclipse.launcher.logging;

/**
 * {@link Logger} writing through a logback logger of the launcher's own logger context.
 */
public class DefaultLoggerImpl implements Logger {

  private final ch.qos.logback.classic.Logger logger;

  public DefaultLoggerImpl(ch.qos.logback.classic.Logger logger) {
    this.logger = logger;
  }

  @Override
  public void trace(String msg, Object... args) {
    // The varargs array goes straight to logback, which fills {} placeholders and treats a
    // trailing Throwable argument as the exception.
    logger.trace(msg, args);
  }

  @Override
  public void trace(String msg, Throwable t) {
    logger.trace(msg, t);
  }

  @Override
  public void debug(Throwable t) {
    // String.valueOf turns a null throwable into the text "null", so the message is never null.
    // Otherwise the message is the throwable's toString, such as "java.io.IOException: closed".
    logger.debug(String.valueOf(t), t);
  }

  @Override
  public void debug(String msg, Throwable t) {
    logger.debug(msg, t);
  }

  @Override
  public void debug(String msg, Object... args) {
    logger.debug(msg, args);
  }

  @Override
  public void info(String msg, Object... args) {
    logger.info(msg, args);
  }

  @Override
  public void warn(String msg, Object... args) {
    logger.warn(msg, args);
  }

  @Override
  public void warn(Throwable t) {
    logger.warn(String.valueOf(t), t);
  }

  @Override
  public void warn(String msg, Throwable t) {
    logger.warn(msg, t);
  }

  @Override
  public void error(String msg, Object... args) {
    logger.error(msg, args);
  }

  @Override
  public void error(String msg, Throwable t) {
    logger.error(msg, t);
  }

  @Override
  public void error(Throwable t) {
    logger.error(String.valueOf(t), t);
  }
}
