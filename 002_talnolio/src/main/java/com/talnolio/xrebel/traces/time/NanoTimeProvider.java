/*
 * Reads System.nanoTime on every call with no background thread, so start and stop have nothing to
 * manage.
 */
package com.talnolio.xrebel.traces.time;

import com.talnolio.xrebel.sdk.time.TimeProvider;

/**
 * Uses {@link System#nanoTime()}.
 */
public class NanoTimeProvider implements TimeProvider {
  @Override
  public long getTime() {
    return System.nanoTime();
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
