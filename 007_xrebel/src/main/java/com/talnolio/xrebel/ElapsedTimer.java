/*
 * Measures wall-clock time from start() to the most recent lap(), so lap() must precede elapsed().
 * Conversion truncates, e.g. a 1999 ms span in SECONDS gives 1.
 */
package com.talnolio.xrebel;

import java.util.concurrent.TimeUnit;

class ElapsedTimer {
  private final long startTime;
  private volatile long lapTime;

  private ElapsedTimer(long currentTimeMillis) {
    this.startTime = currentTimeMillis;
  }

  public static ElapsedTimer start() {
    return new ElapsedTimer(System.currentTimeMillis());
  }

  public ElapsedTimer lap() {
    this.lapTime = System.currentTimeMillis();
    return this;
  }

  public long elapsed(TimeUnit unit) {
    return unit.convert(lapTime - startTime, TimeUnit.MILLISECONDS);
  }
}
