package org.zeroturnaround.common.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors with named daemon threads.
 */
public class ExecutorUtil {

  /**
   * A single-thread (scheduling) executor whose thread is a daemon named after the format, where %d is the
   * thread's number.
   */
  public static ScheduledExecutorService newSingleThreadExecutor(String nameFormat) {
    // Each executor has its own counter, so its first thread gets 1. A format without a
    // placeholder names every thread the same, because String.format ignores extra arguments.
    AtomicInteger count = new AtomicInteger();
    return Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, String.format(nameFormat, count.incrementAndGet()));
      // A daemon thread does not keep the JVM from exiting.
      t.setDaemon(true);
      return t;
    });
  }
}
