/*
 * Implements waitUntilDead by polling isAlive every pollIntervalMillis (1000 ms by default) until
 * it reports false; a failed IOException check is logged and counted as still alive.
 */
package com.talnolio.xrebel;

import java.io.IOException;

public abstract class AbstractPollingMonitor extends AbstractProcessMonitor {
  private volatile long pollIntervalMillis = 1000;
  
  
  @Override
  public void waitUntilDead() throws InterruptedException {
    while (true) {
      try {
        boolean alive = isAlive();
        logger.trace("{}\u00a0is alive: {}", getId(), alive);
        if (!alive) return;
      } catch (IOException e) {
        logger.debug("Failed to check if process {}\u00a0is alive:", getId(), e);
      } 
      Thread.sleep(pollIntervalMillis);
    }
  }
  
}
