package com.talnolio.xrebel.sdk.time;

/**
 * Stopwatch is a time measurement utility that remembers the start time of time measurement
 * and also reports the corresponding end time for it.
 */
public class Stopwatch {

  /** The start time of time measurement in milliseconds since epoch. */
  private final long startTimeInMillis = System.currentTimeMillis();

  /** The start time of time measurement in nanoseconds. */
  private final long startTimeInNanos = System.nanoTime();

  /**
   * Stops the time measurement and hereafter returns a representative TimeMeasurement object.
   *
   * @return The time measurement report.
   */
  public TimeMeasurement stop() {
    // The duration comes from nanoTime, so changes to the wall clock do not affect it. A single
    // Stopwatch can be stopped many times, and every result is measured from the same start.
    return new TimeMeasurement(startTimeInMillis, startTimeInNanos, System.nanoTime() - startTimeInNanos);
  }
}
