/*
 * Static front for one CountingMonitor that PrintStreamWrapper uses to tell an outermost println
 * from a nested one; each enter needs a matching exit.
 */
package com.talnolio.xrebel.sdk.logbook;

import com.talnolio.xrebel.util.CountingMonitor;

public final class LogbookMonitor {
  private LogbookMonitor() {
  }

  private static final CountingMonitor monitor = new CountingMonitor();

  public static void enter() {
    monitor.enter();
  }

  public static void exit() {
    monitor.exit();
  }

  public static boolean isActive() {
    return monitor.isActive();
  }
}
