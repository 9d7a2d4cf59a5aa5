package com.talnolio.xrebel.sdk.util;

/**
 * Counter to help monitor whether this thread is running "inside" SecurityManager's methods.
 */
public class SecurityManagerMonitor {

  /**
   * Shared by all callers, but the count is kept per thread.
   */
  private static final CountingMonitor monitor = new CountingMonitor();

  /**
   * To be called on entering inside SecurityManager method.
   */
  public static void enter() {
    // Must be paired with exit on the same thread, in a finally block, or isActive stays true.
    monitor.enter();
  }

  /**
   * To be called on exiting from inside SecurityManager method.
   */
  public static void exit() {
    monitor.exit();
  }

  /**
   * Return whether call to this method happened on a thread where activity related to SecurityManager is.
   */
  public static boolean isActive() {
    return monitor.isActive();
  }
}
