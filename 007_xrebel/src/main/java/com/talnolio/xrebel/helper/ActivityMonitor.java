package com.talnolio.xrebel.helper;

import com.talnolio.xrebel.util.CountingMonitor;

/**
 * The main purpose of this class is to allow more precise conditional instrumentation of methods.
 * <p/>
 * Usage:
 * <p/>
 * 
 * <pre>
 * {@code
 * &#16;
 * ActivityMonitor.enter();
 * try {
 *   // do some activity
 * } finally {
 *   ActivityMonitor.exit();
 * }
 * 
 * &#16;
 * }
 * </pre>
 * 
 * and in the instrumentation of another method:
 * 
 * <pre>
 * {@code
 * &#16;
 *   if (ActivityMonitor.isActive()) {
 *     // collect data
 *   }
 * &#16;
 * }
 * </pre>
 */
public final class ActivityMonitor {

  /**
   * Every enter needs a matching exit, done in a finally block as shown above, or the depth this
   * guard tracks no longer matches the real nesting.
   */
  private static final CountingMonitor guard = new CountingMonitor();

  private ActivityMonitor() {
  }

  public static void enter() {
    guard.enter();
  }

  public static void exit() {
    guard.exit();
  }

  /**
   * Instrumentation in other methods checks this to decide whether to collect data.
   */
  public static boolean isActive() {
    return guard.isActive();
  }
}
