/*
 * Default provider that returns the throwable's own recorded stack trace.
 */
package com.talnolio.xrebel.sdk;

public class DefaultThrowableStackTraceProvider implements ThrowableStackTraceProvider {

  @Override
  public StackTraceElement[] getStackTrace(Throwable throwable) {
    return throwable.getStackTrace();
  }

}
