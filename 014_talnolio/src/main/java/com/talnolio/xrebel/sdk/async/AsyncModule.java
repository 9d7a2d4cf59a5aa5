package com.talnolio.xrebel.sdk.async;

import com.talnolio.xrebel.FutureTaskInstrumentation;
import com.talnolio.xrebel.MethodInstrumentation;
import com.talnolio.xrebel.MethodMatchers;
import com.talnolio.xrebel.ThreadInstrumentation;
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
    AsyncSinks.initialize(stackProvider, config);
  }

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    // Thread and FutureTask are instrumented at boot time, since they are loaded before ordinary
    // classes.
    boottimeServices.addBoottimeCBP(Thread.class, new ThreadInstrumentation());

    FutureTaskInstrumentation futureTaskInstrumentation = new FutureTaskInstrumentation();
    boottimeServices.addBoottimeCBP(FutureTask.class, futureTaskInstrumentation);

    // Covers every Future implementation, not just FutureTask.
    boottimeServices.addCBPForInterfaceImplementations(futureTaskInstrumentation, "java.util.concurrent.Future");
    // Runnable.run() is matched by exact descriptor, both on Runnable implementations and on
    // Thread subclasses that override run.
    MethodInstrumentation methodInstrumentation = new MethodInstrumentation(MethodMatchers.DEFAULT.method("run", "()V"));
    boottimeServices.addCBPForInterfaceImplementations(methodInstrumentation, Runnable.class.getName());
    boottimeServices.addCBPForSubclasses(Thread.class.getName(), methodInstrumentation);

    // Callable.call is matched by name prefix, so the generic return type does not matter.
    MethodInstrumentation callInstrumentation = new MethodInstrumentation(MethodMatchers.DEFAULT.method("call()"));
    boottimeServices.addCBPForInterfaceImplementations(callInstrumentation, Callable.class.getName());

    // CompletionHandler callbacks are instrumented only when enabled in configuration; both
    // completed and failed are matched so either outcome is tracked.
    if (config.completionHandlerEnabled) {
        MethodInstrumentation completionHandler = new MethodInstrumentation(
                MethodMatchers.DEFAULT.method(
                        MethodMatchers.DEFAULT.method("completed("),
                        MethodMatchers.DEFAULT.method("failed(")
        ));
        boottimeServices.addCBPForInterfaceImplementations(completionHandler, "java.nio.channels.CompletionHandler");
    }
  }

  @Override
  public int getOrder() {
    return 0;
  }
}
