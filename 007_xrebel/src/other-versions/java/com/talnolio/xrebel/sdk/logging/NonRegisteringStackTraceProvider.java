package com.talnolio.xrebel.sdk.logging;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.DefaultThrowableStackTraceProvider;
import com.talnolio.xrebel.sdk.ThrowableStackTraceProvider;

/**
 * Provides stack traces of throwables. On initialization, this class
 * registers itself in {@link #instance}; until then the throwable's own
 * stack trace is returned.
 */
@Singleton
public class NonRegisteringStackTraceProvider {

  /**
   * Written by the constructor and read without locking; volatile lets other threads see the
   * registered instance once it is constructed.
   */
  private static volatile NonRegisteringStackTraceProvider instance;

  /**
   * Optional injection keeps the default provider when no binding exists.
   */
  @Inject(optional = true)
  private ThrowableStackTraceProvider stackTraceProvider = new DefaultThrowableStackTraceProvider();

  public NonRegisteringStackTraceProvider() {
    instance = this;
  }

  public static StackTraceElement[] getStackTrace(Throwable throwable) {
    // Before any instance is constructed, falls back to the throwable's own stack trace.
    return instance != null ? instance.stackTraceProvider.getStackTrace(throwable) : throwable
        .getStackTrace();
  }

}
