/*
 * Gives an ArrayStackTraceBuilder over the calling thread's stack as captured at each call to
 * getStackTrace, passing the one injected massager to every builder it creates.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;

/**
 * Just returns current stack.
 */
@Singleton
public class CurrentStackProvider implements StackProvider {

  private final IOQueryStackTraceMassager massager;

  @Inject
  public CurrentStackProvider(IOQueryStackTraceMassager massager) {
    this.massager = massager;
  }

  @Override
  public StackTraceBuilder getStackTrace() {
    return new ArrayStackTraceBuilder(Thread.currentThread().getStackTrace(), massager);
  }

}
