/*
 * Implements the bundled SLF4J Logger interface by forwarding each call to an SDK logger, so code
 * written against SLF4J, such as the AgentUpdater built in ModuleRegistry, logs through the SDK.
 * Every level method passes its message, format arguments or throwable to the method of the same
 * level on the delegate. Marker arguments are dropped, so each marker-taking overload and each
 * marker-level check behaves exactly like its marker-less counterpart. getName returns the name
 * given to the constructor, which is kept apart from the delegate.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.Marker;

public class Slf4jLoggerAdapter implements Logger {
  private final com.talnolio.xrebel.sdk.Logger delegate;
  /**
   * Used only to answer getName; nothing here checks that it agrees with the delegate's own logger
   * name.
   */
  private final String name;

  public Slf4jLoggerAdapter(String name, com.talnolio.xrebel.sdk.Logger delegate) {
    this.name = name;
    this.delegate = delegate;
  }

  public String getName() {
    return name;
  }

  /**
   * Level checks ask the delegate each time, so a caller that guards costly message building with
   * this sees the delegate's current level.
   */
  public boolean isTraceEnabled() {
    return delegate.isTraceEnabled();
  }

  public void trace(String msg) {
    delegate.trace(msg);
  }

  /**
   * The format string and its arguments go through unchanged, so placeholder substitution is left
   * entirely to the delegate.
   */
  public void trace(String format, Object arg) {
    delegate.trace(format, arg);
  }

  public void trace(String format, Object arg1, Object arg2) {
    delegate.trace(format, arg1, arg2);
  }

  public void trace(String format, Object[] argArray) {
    delegate.trace(format, argArray);
  }

  /**
   * A Throwable reaches the delegate's throwable form only through this method or its marker form;
   * one passed to trace(String, Object) has static type Object there and is forwarded as a plain
   * format argument.
   */
  public void trace(String msg, Throwable t) {
    delegate.trace(msg, t);
  }

  /**
   * The marker is ignored, so this always answers the same as isTraceEnabled(); the marker checks
   * of the other levels behave likewise.
   */
  public boolean isTraceEnabled(Marker marker) {
    return delegate.isTraceEnabled();
  }

  public void trace(Marker marker, String msg) {
    delegate.trace(msg);
  }

  public void trace(Marker marker, String format, Object arg) {
    delegate.trace(format, arg);
  }

  public void trace(Marker marker, String format, Object arg1, Object arg2) {
    delegate.trace(format, arg1, arg2);
  }

  public void trace(Marker marker, String format, Object[] argArray) {
    delegate.trace(format, argArray);
  }

  public void trace(Marker marker, String msg, Throwable t) {
    delegate.trace(msg, t);
  }

  /**
   * The debug group repeats the trace group overload for overload, with the same marker dropping
   * and the same rule for throwables.
   */
  public boolean isDebugEnabled() {
    return delegate.isDebugEnabled();
  }

  public void debug(String msg) {
    delegate.debug(msg);
  }

  public void debug(String format, Object arg) {
    delegate.debug(format, arg);
  }

  public void debug(String format, Object arg1, Object arg2) {
    delegate.debug(format, arg1, arg2);
  }

  public void debug(String format, Object[] argArray) {
    delegate.debug(format, argArray);
  }

  public void debug(String msg, Throwable t) {
    delegate.debug(msg, t);
  }

  public boolean isDebugEnabled(Marker marker) {
    return delegate.isDebugEnabled();
  }

  public void debug(Marker marker, String msg) {
    delegate.debug(msg);
  }

  public void debug(Marker marker, String format, Object arg) {
    delegate.debug(format, arg);
  }

  public void debug(Marker marker, String format, Object arg1, Object arg2) {
    delegate.debug(format, arg1, arg2);
  }

  public void debug(Marker marker, String format, Object[] argArray) {
    delegate.debug(format, argArray);
  }

  public void debug(Marker marker, String msg, Throwable t) {
    delegate.debug(msg, t);
  }

  public boolean isInfoEnabled() {
    return delegate.isInfoEnabled();
  }

  public void info(String msg) {
    delegate.info(msg);
  }

  public void info(String format, Object arg) {
    delegate.info(format, arg);
  }

  public void info(String format, Object arg1, Object arg2) {
    delegate.info(format, arg1, arg2);
  }

  public void info(String format, Object[] argArray) {
    delegate.info(format, argArray);
  }

  public void info(String msg, Throwable t) {
    delegate.info(msg, t);
  }

  public boolean isInfoEnabled(Marker marker) {
    return delegate.isInfoEnabled();
  }

  public void info(Marker marker, String msg) {
    delegate.info(msg);
  }

  public void info(Marker marker, String format, Object arg) {
    delegate.info(format, arg);
  }

  public void info(Marker marker, String format, Object arg1, Object arg2) {
    delegate.info(format, arg1, arg2);
  }

  public void info(Marker marker, String format, Object[] argArray) {
    delegate.info(format, argArray);
  }

  public void info(Marker marker, String msg, Throwable t) {
    delegate.info(msg, t);
  }

  public boolean isWarnEnabled() {
    return delegate.isWarnEnabled();
  }

  public void warn(String msg) {
    delegate.warn(msg);
  }

  public void warn(String format, Object arg) {
    delegate.warn(format, arg);
  }

  public void warn(String format, Object arg1, Object arg2) {
    delegate.warn(format, arg1, arg2);
  }

  public void warn(String format, Object[] argArray) {
    delegate.warn(format, argArray);
  }

  public void warn(String msg, Throwable t) {
    delegate.warn(msg, t);
  }

  public boolean isWarnEnabled(Marker marker) {
    return delegate.isWarnEnabled();
  }

  public void warn(Marker marker, String msg) {
    delegate.warn(msg);
  }

  public void warn(Marker marker, String format, Object arg) {
    delegate.warn(format, arg);
  }

  public void warn(Marker marker, String format, Object arg1, Object arg2) {
    delegate.warn(format, arg1, arg2);
  }

  public void warn(Marker marker, String format, Object[] argArray) {
    delegate.warn(format, argArray);
  }

  public void warn(Marker marker, String msg, Throwable t) {
    delegate.warn(msg, t);
  }

  /**
   * Error methods follow the same pattern, so whether an error is actually written depends only on
   * the delegate's error level.
   */
  public boolean isErrorEnabled() {
    return delegate.isErrorEnabled();
  }

  public void error(String msg) {
    delegate.error(msg);
  }

  public void error(String format, Object arg) {
    delegate.error(format, arg);
  }

  public void error(String format, Object arg1, Object arg2) {
    delegate.error(format, arg1, arg2);
  }

  public void error(String format, Object[] argArray) {
    delegate.error(format, argArray);
  }

  public void error(String msg, Throwable t) {
    delegate.error(msg, t);
  }

  public boolean isErrorEnabled(Marker marker) {
    return delegate.isErrorEnabled();
  }

  public void error(Marker marker, String msg) {
    delegate.error(msg);
  }

  public void error(Marker marker, String format, Object arg) {
    delegate.error(format, arg);
  }

  public void error(Marker marker, String format, Object arg1, Object arg2) {
    delegate.error(format, arg1, arg2);
  }

  public void error(Marker marker, String format, Object[] argArray) {
    delegate.error(format, argArray);
  }

  public void error(Marker marker, String msg, Throwable t) {
    delegate.error(msg, t);
  }
}
