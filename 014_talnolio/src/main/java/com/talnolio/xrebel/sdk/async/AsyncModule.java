/*
 * Registers boot-time instrumentation so that thread joins, futures and the start of asynchronous
 * work can be tracked. initialize wires a JoinInstrumenter to Thread and a FutureTransformer to
 * FutureTask and to every Future implementation. It then wires fork-point instrumenters to run()V
 * on Runnable implementations and Thread subclasses, and to call( on Callable implementations.
 * CompletionHandler callbacks are added only when the configuration passed to the constructor
 * allows it.
 */
package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.AsyncForkPointInstrumenter;
import com.talnolio.xrebel.FutureTransformer;
import com.talnolio.xrebel.JoinInstrumenter;
import com.talnolio.xrebel.NameMatcher.NameMatchers;
import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@Singleton
public class AsyncModule implements OrderedCoreModule {
  private final RebelConfiguration config;

  @Inject
  public AsyncModule(AsyncSinks asyncSinks, RebelConfiguration config) {
    this.config = config;
  }

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    boottimeServices.addBoottimeCBP(Thread.class, new JoinInstrumenter());

    // One FutureTransformer instance is shared by the boot-time FutureTask registration and the
    // registration for all Future implementations.
    FutureTransformer futureTaskInstrumentation = new FutureTransformer();
    boottimeServices.addBoottimeCBP(FutureTask.class, futureTaskInstrumentation);

    boottimeServices.addCBPForInterfaceImplementations(futureTaskInstrumentation, "java.util.concurrent.Future");
    // The exact name and descriptor "()V" match only the no-argument void run method, and this one
    // instance serves both Runnable implementations and Thread subclasses.
    AsyncForkPointInstrumenter methodInstrumentation = new AsyncForkPointInstrumenter(NameMatchers.matches("run", "()V"));
    boottimeServices.addCBPForInterfaceImplementations(methodInstrumentation, Runnable.class.getName());
    boottimeServices.addCBPForSubclasses(Thread.class.getName(), methodInstrumentation);

    // A prefix of "call()" matches a no-argument call whatever its return type descriptor.
    AsyncForkPointInstrumenter callInstrumentation = new AsyncForkPointInstrumenter(NameMatchers.prefix("call()"));
    boottimeServices.addCBPForInterfaceImplementations(callInstrumentation, Callable.class.getName());

    // Both prefixes leave the parameter list open, so completed and failed match with any
    // arguments.
    if (config.completionHandlerEnabled) {
        AsyncForkPointInstrumenter completionHandler = new AsyncForkPointInstrumenter(
                NameMatchers.anyOf2(
                        NameMatchers.prefix("completed("),
                        NameMatchers.prefix("failed(")
        ));
        boottimeServices.addCBPForInterfaceImplementations(completionHandler, "java.nio.channels.CompletionHandler");
    }
  }

  @Override
  public int getOrder() {
    return 0;
  }
}
