/*
 * Static, non-instantiable front for one CountingMonitor shared by all threads, tracing each
 * enter, exit and isActive call. isActive queries the monitor twice, once for the log line and
 * once for the result.
 */
package com.talnolio.xrebel.sql.helper;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.util.CountingMonitor;

public final class StatementMonitor {
  private static final Logger log = LoggerFactory.getLogger("StatementMonitor");

  private static final CountingMonitor monitor = new CountingMonitor();

  private StatementMonitor() {
  }

  public static void enter() {
    log.trace("enter()");
    monitor.enter();
  }

  public static void exit() {
    log.trace("exit()");
    monitor.exit();
  }

  public static boolean isActive() {
    log.trace("isActive ? {}", monitor.isActive());
    return monitor.isActive();
  }
}
