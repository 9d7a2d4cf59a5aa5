package com.talnolio.xrebel.preferences;

/**
 * Marks, per thread, that the agent itself is writing Java preferences (java.util.prefs). Calls
 * nest; every enter needs a matching exit in a finally block.
 */
public final class PreferencesScope {

  /**
   * A one-element array lets the count change in place, with no boxing and no set() call.
   */
  private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
    @Override
    protected int[] initialValue() {
      return new int[1];
    }
  };

  private PreferencesScope() {
  }

  public static void enter() {
    depth.get()[0]++;
  }

  public static void exit() {
    // An exit without a matching enter leaves the count below zero.
    depth.get()[0]--;
  }
}
