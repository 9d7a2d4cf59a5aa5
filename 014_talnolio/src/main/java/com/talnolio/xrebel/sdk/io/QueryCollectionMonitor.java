/*
 * Static facade forwarding enter, exit and isActive to one shared CountingMonitor, so every caller
 * sees the same state.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.util.CountingMonitor;

public final class QueryCollectionMonitor {

  private QueryCollectionMonitor() {}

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
