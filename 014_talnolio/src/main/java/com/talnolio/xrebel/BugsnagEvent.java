/*
 * Carries one error to report: the throwable, its log context, and an ExceptionInfo key made from
 * the throwable's class name and top stack frame. ExceptionInfo's equals and hashCode look only at
 * those two values. Two events raised at the same place therefore count as the same key even when
 * their messages differ, and ErrorReporter uses this to drop repeats.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Objects;
import com.talnolio.xrebel.logging.sdk.NonRegisteringStackTraceProvider;

public class BugsnagEvent {

  public final Throwable exception;
  public final String message;
  public final String threadName;
  public final String loggerName;
  public final ExceptionInfo exceptionInfo;

  // Empty event, used to wake up the sender thread.
  BugsnagEvent() {
    this(null, null, null, null);
  }

  public BugsnagEvent(String message, String threadName, String loggerName, Throwable exception) {
    this.message = message;
    this.threadName = threadName;
    this.loggerName = loggerName;
    this.exception = exception;
    // The key is built even when exception is null. Both of its values are then null, so all
    // events without a throwable share one key.
    this.exceptionInfo = new ExceptionInfo(exception);
  }

  public static class ExceptionInfo {
    private final String className;
    private final StackTraceElement topFrame;

    ExceptionInfo(Throwable exception) {
      if (exception == null) {
        className = null;
        topFrame = null;
      } else {
        className = exception.getClass().getName();
        // A null or empty trace from the provider leaves topFrame null, so the event is keyed by
        // its class name alone.
        StackTraceElement[] stackTrace = NonRegisteringStackTraceProvider.getStackTrace(exception);
        if (stackTrace != null && stackTrace.length > 0) {
          topFrame = stackTrace[0];
        } else {
          topFrame = null;
        }
      }
    }

    @Override
    public int hashCode() {
      // Combines the same two fields that equals compares, with null counting as 0, so equal keys
      // always hash alike.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((className == null) ? 0 : className.hashCode());
      result = prime * result + ((topFrame == null) ? 0 : topFrame.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      ExceptionInfo other = (ExceptionInfo) obj;
      return Objects.equal(className, other.className)
          && Objects.equal(topFrame, other.topFrame);
    }
  }

  @Override
  public String toString() {
    return "BugsnagEvent [exception=" + exception + ", message=" + message + ", threadName="
        + threadName + ", loggerName=" + loggerName + "]";
  }
}
