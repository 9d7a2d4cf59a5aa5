/*
 * Static front for one shared CountingMonitor, so enter, exit and isActive act on the same state
 * across all callers.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.util.CountingMonitor;

public final class QueryCollectionMonitor {
  private QueryCollectionMonitor() {}

  private static final CountingMonitor monitor = new CountingMonitor();

  public static void enter() { monitor.enter(); }

  public static void exit() { monitor.exit(); }

  public static boolean isActive() { return monitor.isActive(); }
}
