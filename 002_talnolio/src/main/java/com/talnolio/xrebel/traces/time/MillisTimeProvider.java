/*
 * Reports wall-clock time scaled to nanoseconds, so 1500 ms reads as 1,500,000,000, but it still
 * moves in whole-millisecond steps.
 */
package com.talnolio.xrebel.traces.time;

import com.talnolio.xrebel.sdk.time.TimeProvider;

/**
 * Uses {@link System#currentTimeMillis()}, low resolution!
 */
public class MillisTimeProvider implements TimeProvider {
  @Override
  public long getTime() {
    return System.currentTimeMillis() * 1000000L;
  }

  @Override
  public void start() {
    // ignore
  }

  @Override
  public void stop() {
    // ignore
  }
}
