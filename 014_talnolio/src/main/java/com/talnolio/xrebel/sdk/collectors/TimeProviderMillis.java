/*
 * Gives collectors the current wall-clock time in milliseconds.
 */
package com.talnolio.xrebel.sdk.collectors;

public class TimeProviderMillis {

  public static long getCurrentTime() {
    return System.currentTimeMillis();
  }
}
