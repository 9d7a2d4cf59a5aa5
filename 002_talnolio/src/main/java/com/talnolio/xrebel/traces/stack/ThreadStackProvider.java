/*
 * Gives a stack builder over the calling thread's live stack, sharing one injected massager as a
 * Guice singleton.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.io.IOQueryStackTraceMassager;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;

@Singleton
public class ThreadStackProvider implements StackProvider {
  private final IOQueryStackTraceMassager massager;

  @Inject
  public ThreadStackProvider(IOQueryStackTraceMassager io) {
    massager = io;
  }

  @Override
  public StackTraceBuilder getStackTrace() {
    // Captured on each call, so the top of the array includes this method's own frames, which the
    // massager's offset can skip.
    return new LiveStackTraceBuilder(Thread.currentThread().getStackTrace(), massager);
  }
}
