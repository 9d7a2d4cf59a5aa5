/*
 * Per-thread flag telling whether agent patching is under way; each thread starts with false and
 * sees only its own writes.
 */
package com.talnolio.javarebel.idea.plugin.runner;

public class JRebelRunnerContext {
  private static final ThreadLocal<Boolean> patchingInProgress = new ThreadLocal<Boolean>() {
    @Override
    protected Boolean initialValue() {
      return Boolean.FALSE;
    }
  };

  public static boolean isPatchingInProgress() {
    return patchingInProgress.get();
  }

  public static void setPatchingInProgress(boolean value) {
    patchingInProgress.set(value);
  }
}
