package com.talnolio.javarebel;

final class ThreadUtil {

  private ThreadUtil() {
  }

  /** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      // Restoring the flag lets a loop around this call see the interrupt and stop.
      Thread.currentThread().interrupt();
    }
  }
}
