/*
 * Lets timing code run with every read as 0, so any measured span is zero; start and stop do
 * nothing.
 */
package com.talnolio.xrebel.traces.time;

import com.talnolio.xrebel.sdk.time.TimeProvider;

/**
 * Always returns zero.
 */
public class ZeroTimeProvider implements TimeProvider {
  @Override
  public void start() {
    // ignore
  }

  @Override
  public void stop() {
    // ignore
  }

  @Override
  public long getTime() {
    return 0L;
  }
}
