package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One scheduler for the client's periodic background tasks, on a single daemon thread.
 */
public final class SharedScheduler {

  /**
   * A single thread runs tasks one at a time, so a long task delays the rest.
   */
  private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "rebel-client-scheduler");
    // Daemon, so the scheduler never keeps the JVM alive.
    t.setDaemon(true);
    return t;
  });

  private SharedScheduler() {
  }

  public static ScheduledExecutorService getExecutor() {
    return EXECUTOR;
  }
}
