package com.talnolio.xrebel.sdk.time;

/**
 * TimeMeasurement represents a time measurement result and is produced by Stopwatch.
 */
public class TimeMeasurement {

  /** The start time of time measurement (in milliseconds). */
  public final long startTimeInMillis;

  /** The start time of time measurement (in nanoseconds). */
  public final long startTimeInNanos;

  /** The measured time duration in nanoseconds. */
  public final long durationInNanos;

  /**
   * startTimeInNanos is only meaningful when compared with other nanoTime readings from the same
   * JVM.
   */
  public TimeMeasurement(long startTimeInMillis, long startTimeInNanos, long durationInNanos) {
    this.startTimeInMillis = startTimeInMillis;
    this.startTimeInNanos = startTimeInNanos;
    this.durationInNanos = durationInNanos;
  }

  @Override
  public String toString() {
    return "TimeMeasurement{" +
        "startTimeInMillis=" + startTimeInMillis +
        ", startTimeInNanos=" + startTimeInNanos +
        ", durationInNanos=" + durationInNanos +
        '}';
  }
}
