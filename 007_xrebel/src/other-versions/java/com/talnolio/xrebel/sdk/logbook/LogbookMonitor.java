/*
 * Wraps one static CountingMonitor shared by every caller in the JVM, reached only through static
 * enter, exit and isActive.
 */
package com.talnolio.xrebel.sdk.logbook;

import com.talnolio.xrebel.sdk.util.CountingMonitor;

public final class LogbookMonitor {
  private LogbookMonitor() {}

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
