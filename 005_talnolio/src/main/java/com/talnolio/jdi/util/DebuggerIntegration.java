package com.talnolio.jdi.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Threads the debugger integration starts; they stop when the integration is removed.
 */
public class DebuggerIntegration {

  /**
   * Copy-on-write, so register can run while stopThreads iterates over a snapshot.
   */
  private static final List<Thread> THREADS = new CopyOnWriteArrayList<>();

  public static void register(Thread thread) {
    THREADS.add(thread);
  }

  public static void stopThreads() {
    for (Thread thread : THREADS) {
      thread.interrupt();
    }
    THREADS.clear();
  }
}
