/*
 * Module that wires async tracking. Its constructor hands the stack provider and configuration to
 * AsyncSinks. initialize() registers ThreadAdvice on Thread and AsyncTraceTransformer on
 * FutureTask and on Future implementations. It also registers AsyncContextTransformer on Runnable
 * and Callable implementations, on Thread subclasses and, when configured, on CompletionHandler
 * implementations.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.AsyncContextTransformer;
import com.talnolio.xrebel.AsyncTraceTransformer;
import com.talnolio.xrebel.StringMatcher;
import com.talnolio.xrebel.ThreadAdvice;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@Singleton
public class AsyncModule implements OrderedCoreModule {

  private final RebelConfiguration config;

  @Inject
  public AsyncModule(StackProvider stackProvider, RebelConfiguration config) {
    this.config = config;
    // The constructor runs before initialize(), so AsyncSinks is set up before any transformer is
    // registered.
    AsyncSinks.initialize(stackProvider, config);
  }

  @Override
  public int getOrder() {
    return 0;
  }

  @Override
  public void initialize(BoottimeServices services) {
    services.addBoottimeCBP(Thread.class, new ThreadAdvice());

    AsyncTraceTransformer asyncTraceT = new AsyncTraceTransformer();
    services.addBoottimeCBP(FutureTask.class, asyncTraceT);
    services.addCBPForInterfaceImplementations(asyncTraceT,
        "java.util.concurrent.Future");

    // Only the no-argument void run() matches, so other run overloads are left alone.
    AsyncContextTransformer contextT = new AsyncContextTransformer(StringMatcher.Matchers.exactMatch("run", "()V"));
    services.addCBPForInterfaceImplementations(contextT, Runnable.class.getName());
    services.addCBPForSubclasses(Thread.class.getName(), contextT);
    // The prefix covers the name and an empty parameter list, so call() matches whatever its
    // return type.
    services.addCBPForInterfaceImplementations(
        new AsyncContextTransformer(StringMatcher.Matchers.prefixMatch(
            "call()")), Callable.class.getName());

    // Both the completed and failed callbacks, with any parameters, are covered, but only when
    // completion-handler tracing is enabled in configuration.
    if (config.completionHandlerTracingEnabled) {
      services.addCBPForInterfaceImplementations(
          new AsyncContextTransformer(StringMatcher.Matchers.anyOf(StringMatcher.Matchers.prefixMatch("completed("), StringMatcher.Matchers.prefixMatch("failed("))),
          "java.nio.channels.CompletionHandler");
    }
  }

}
