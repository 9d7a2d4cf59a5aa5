/*
 * Gives static code access to an injected stack trace provider. Guice calls the constructor once
 * for the singleton, and the constructor publishes itself through the static field. Until that
 * happens, getStackTrace falls back to the Throwable's own frames.
 */
package com.talnolio.xrebel.sdk.logging;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.DefaultThrowableStackTraceProvider;
import com.talnolio.xrebel.sdk.ThrowableStackTraceProvider;

@Singleton
public class NonRegisteringStackTraceProvider {

  private final ThrowableStackTraceProvider stackTraceProvider;

  // set when the injector creates this class; until then plain stack traces are used
  private static volatile NonRegisteringStackTraceProvider instance;

  @Inject
  public NonRegisteringStackTraceProvider(Optional<ThrowableStackTraceProvider> provider) {
    // If no provider is bound, Guava's Optional.or substitutes a
    // DefaultThrowableStackTraceProvider, so the field is never taken from an absent Optional.
    this.stackTraceProvider = provider.or(new DefaultThrowableStackTraceProvider());
    instance = this;
  }

  public static StackTraceElement[] getStackTrace(Throwable t) {
    if (instance != null) {
      return instance.stackTraceProvider.getStackTrace(t);
    }
    return t.getStackTrace();
  }

}
