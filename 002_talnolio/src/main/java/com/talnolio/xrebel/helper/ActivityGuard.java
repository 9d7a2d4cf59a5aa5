package com.talnolio.xrebel.helper;

import com.talnolio.xrebel.sdk.util.CountingMonitor;

/**
 * Static access to a shared reentrancy guard, allowing nested enter/exit calls.
 */
public final class ActivityGuard {

  /**
   * A single static guard, so nested enter/exit calls on any caller share one nesting count.
   */
  private static final CountingMonitor tracker = new CountingMonitor();

  private ActivityGuard() {}

  public static void enter() {
    tracker.enter();
  }

  public static void exit() {
    tracker.exit();
  }

  public static boolean isActive() {
    return tracker.isActive();
  }

}
