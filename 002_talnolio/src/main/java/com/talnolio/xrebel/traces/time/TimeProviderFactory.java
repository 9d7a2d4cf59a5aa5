/*
 * Maps a type name to a time provider: busy, sleep, milli or nano. Any other name, null included,
 * gets a NanoTimeProvider. The first busy or sleep provider created starts its shared daemon
 * thread.
 */
package com.talnolio.xrebel.traces.time;

import com.talnolio.xrebel.sdk.time.TimeProvider;

public class TimeProviderFactory {
  private final String type;

  public TimeProviderFactory(String type) {
    this.type = type;
  }

  public TimeProvider createProvider() {
    if ("busy".equals(type)) {
      return new BusyLoopTimeProvider();
    }

    if ("sleep".equals(type)) {
      return new SleepLoopTimeProvider();
    }

    if ("milli".equals(type)) {
      return new MillisTimeProvider();
    }

    if ("nano".equals(type)) {
      return new NanoTimeProvider();
    }

    // default
    return new NanoTimeProvider();
  }
}
