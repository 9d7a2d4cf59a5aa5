/*
 * Core module that registers boot-time callback providers so that tasks are instrumented. These
 * cover Thread, FutureTask and every Future implementation, run() on Runnable implementations and
 * Thread subclasses, call() on Callables, and optionally NIO2 CompletionHandler callbacks. The
 * constructor passes StackProvider and configuration into AsyncSinks' static state. That state
 * must exist before any instrumented code runs, because AsyncSinks.create returns null until then.
 * As a singleton, this module fills that state once per injector.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.AsyncInstrumentor;
import com.talnolio.xrebel.FutureTaskCallbackProvider;
import com.talnolio.xrebel.MethodSignature;
import com.talnolio.xrebel.ThreadCallbackProvider;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * AsyncModule does two things: generic task tracking (JRE Callables, Runnables, FutureTasks, Threads)
 * and task tracking for NIO2 CompletionHandlers.
 */
@Singleton
public class AsyncModule implements OrderedCoreModule {

  /**
   * Kept for initialize(), which reads mongodbAsync from it.
   */
  private final RebelConfiguration config;

  /** This ensures that stack provider will be initiated before the AsyncModule */
  @Inject
  public AsyncModule(StackProvider stackProvider, RebelConfiguration config) {
    this.config = config;
    // Fills the static fields that AsyncSinks.create, startAsync and attachAsyncTrace read.
    AsyncSinks.initialize(stackProvider, config);
  }

  @Override
  public void initialize(BoottimeServices services) {
    services.addBoottimeCBP(Thread.class, new ThreadCallbackProvider());

    // One provider instance serves FutureTask itself and every class implementing
    // java.util.concurrent.Future.
    FutureTaskCallbackProvider futureTaskCallbackProvider = new FutureTaskCallbackProvider();
    services.addBoottimeCBP(FutureTask.class, futureTaskCallbackProvider);
    services.addCBPForInterfaceImplementations(futureTaskCallbackProvider, "java.util.concurrent.Future");

    // This instrumentor matches run()V and is shared by Runnable implementations and Thread
    // subclasses.
    AsyncInstrumentor asyncInstrumentor = new AsyncInstrumentor(
        MethodSignature.signatures.of("run", "()V")
        );

    services.addCBPForInterfaceImplementations(asyncInstrumentor, Runnable.class.getName());
    services.addCBPForSubclasses(Thread.class.getName(), asyncInstrumentor);

    services.addCBPForInterfaceImplementations(
        new AsyncInstrumentor(MethodSignature.signatures.of("call()")),
        Callable.class.getName());

    // CompletionHandler callbacks are tracked only when enabled in the configuration
    if (config.mongodbAsync) {
      // Both completed and failed are matched, so a handler is tracked whichever way the operation
      // ends.
      services.addCBPForInterfaceImplementations(new AsyncInstrumentor(MethodSignature.signatures.of(
          MethodSignature.signatures.of("completed("),
          MethodSignature.signatures.of("failed("))),
          "java.nio.channels.CompletionHandler");
    }
  }

  @Override
  public int getOrder() {
    // Fixed order value reported to the OrderedCoreModule contract.
    return 0;
  }
}
