/*
 * Wall-clock stopwatch: start captures the current time, stop records the end time, and elapsed
 * converts the difference into the requested unit.
 */
package com.talnolio.xrebel;

import java.util.concurrent.TimeUnit;

class Stopwatch2 {
  private final long startMillis;
  private volatile long stopMillis;

  private Stopwatch2(long startMillis) {
    this.startMillis = startMillis;
  }

  public static Stopwatch2 start() {
    return new Stopwatch2(System.currentTimeMillis());
  }

  public Stopwatch2 stop() {
    stopMillis = System.currentTimeMillis();
    return this;
  }

  public long elapsed(TimeUnit unit) {
    // The result is meaningful only after stop, because stopMillis stays 0 until then. The
    // conversion truncates, so 1999 ms gives 1 second.
    long elapsedMillis = stopMillis - startMillis;
    return unit.convert(elapsedMillis, TimeUnit.MILLISECONDS);
  }
}
