/*
 * All instances share one TimeLoop that parks about 1000 ns between updates, run by a daemon
 * thread started at class initialization.
 */
package com.talnolio.xrebel.traces.time;

/**
 * Uses {@link System#nanoTime()} in a sleep loop.
 */
public class SleepLoopTimeProvider extends LoopTimeProvider {
  private static final TimeLoop loop = new TimeLoop(1000);
  private static final Thread thread;

  static {
    thread = new Thread(loop, "SleepLoopTime");
    thread.setDaemon(true);
    thread.start();
  }

  public SleepLoopTimeProvider() {
    super(loop);
  }
}
