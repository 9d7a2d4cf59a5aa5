/*
 * All instances share one zero-period TimeLoop, run by a daemon thread started at class
 * initialization, so the loop never parks.
 */
package com.talnolio.xrebel.traces.time;

/**
 * Uses {@link System#nanoTime()} in a busy loop.
 */
public class BusyLoopTimeProvider extends LoopTimeProvider {
  private static final TimeLoop loop = new TimeLoop(0);
  private static final Thread thread;

  static {
    thread = new Thread(loop, "BusyLoopTime");
    thread.setDaemon(true);
    thread.start();
  }

  public BusyLoopTimeProvider() {
    super(loop);
  }
}
