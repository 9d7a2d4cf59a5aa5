/*
 * TimeProvider over System.nanoTime, whose start and stop do nothing.
 */
package com.talnolio.xrebel.sdk.time;

public class NanoTime implements TimeProvider {
  public void start() {
  }

  public void stop() {
  }

  public long getTime() {
    return System.nanoTime();
  }
}
