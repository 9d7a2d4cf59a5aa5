/*
 * Supplies the stack frames reported for a given throwable.
 */
package com.talnolio.xrebel.sdk;

public interface ThrowableStackTraceProvider {
  StackTraceElement[] getStackTrace(Throwable throwable);
}
