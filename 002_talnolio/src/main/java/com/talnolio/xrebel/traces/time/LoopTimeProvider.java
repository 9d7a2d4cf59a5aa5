/*
 * Serves the time cached by a shared TimeLoop and adds each running instance once to the loop's
 * reference count.
 */
package com.talnolio.xrebel.traces.time;

import com.talnolio.xrebel.sdk.time.TimeProvider;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the time kept by a shared {@link TimeLoop}.
 */
public class LoopTimeProvider implements TimeProvider {
  private final TimeLoop loop;
  private final AtomicBoolean running = new AtomicBoolean(false);

  public LoopTimeProvider(TimeLoop tl) {
    this.loop = tl;
  }

  @Override
  public final void start() {
    // compareAndSet pairs each acquire with at most one release, so repeated start or stop calls
    // cannot skew the count.
    if (running.compareAndSet(false, true)) {
      loop.acquire();
    }
  }

  @Override
  public final void stop() {
    if (running.compareAndSet(true, false)) {
      loop.release();
    }
  }

  @Override
  public final long getTime() {
    return loop.getLastTime();
  }
}
