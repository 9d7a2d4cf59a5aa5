/*
 * Exposes a single static ReentrancyGuard through enter, exit and isActive, logging each call at
 * trace level.
 */
package com.talnolio.xrebel.helper;

import com.talnolio.xrebel.ReentrancyGuard;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

public final class StatementMonitor {

  private static final Logger log = LoggerFactory.getLogger("StatementMonitor");
  private static final ReentrancyGuard tracker = new ReentrancyGuard();

  private StatementMonitor() {}

  public static void enter() {
    log.trace("enter()");
    tracker.enter();
  }

  public static void exit() {
    log.trace("exit()");
    tracker.exit();
  }

  public static boolean isActive() {
    // The guard is queried twice, once for the log and once for the result.
    log.trace("isActive ? {}", tracker.isActive());
    return tracker.isActive();
  }

}
