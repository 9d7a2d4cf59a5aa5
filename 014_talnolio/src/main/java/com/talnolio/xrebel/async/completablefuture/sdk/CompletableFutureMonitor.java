/*
 * Wraps one shared CountingMonitor in static methods, so any code can mark entry to and exit from
 * CompletableFuture handling and ask whether it is active.
 */
package com.talnolio.xrebel.async.completablefuture.sdk;

import com.talnolio.xrebel.util.CountingMonitor;

public final class CompletableFutureMonitor {

  private CompletableFutureMonitor() {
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
