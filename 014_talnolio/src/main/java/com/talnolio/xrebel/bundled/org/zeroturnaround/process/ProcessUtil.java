package com.talnolio.xrebel.bundled.org.zeroturnaround.process;

import java.io.IOException;

/**
 * Stops processes.
 */
public class ProcessUtil {

  private static final long GRACEFUL_WAIT_MILLIS = 10000;

  private static final long POLL_INTERVAL_MILLIS = 100;

  /**
   * Asks the process to terminate, kills it if it is still alive after a grace period, and waits
   * until it is dead.
   */
  public static void destroyGracefullyOrForcefullyAndWait(PidProcess process) throws IOException, InterruptedException {
    process.destroy(false);
    long started = System.currentTimeMillis();
    while (process.isAlive()) {
      // Time runs from the graceful request; after 10 seconds of polling every 100 ms, the process
      // is killed and then awaited.
      if (System.currentTimeMillis() - started > GRACEFUL_WAIT_MILLIS) {
        process.destroy(true);
        process.waitFor();
        return;
      }
      Thread.sleep(POLL_INTERVAL_MILLIS);
    }
  }
}
