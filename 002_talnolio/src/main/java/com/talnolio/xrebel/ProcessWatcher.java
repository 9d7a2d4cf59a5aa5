/*
 * Blocks until isAlive reports false, polling once per interval. An IOException is logged at debug
 * level and the loop retries.
 */
package com.talnolio.xrebel;

import java.io.IOException;

public abstract class ProcessWatcher extends ProcessMonitorBase {
  private volatile long pollIntervalMillis = 1000;

  @Override
  public void waitForExit() throws InterruptedException {
    while (true) {
      try {
        boolean alive = isAlive();
        log.trace("{}\u00A0is alive: {}", getDescription(), alive);
        if (!alive) {
          break;
        }
      } catch (IOException e) {
        log.debug("Failed to check if process {}\u00A0is alive:", getDescription(), e);
      }

      // The sleep also follows failed checks, and an interrupt here ends the wait with
      // InterruptedException.
      Thread.sleep(pollIntervalMillis);
    }
  }
}
