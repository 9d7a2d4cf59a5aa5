/*
 * Holds the running min, max, count and sum of long samples; the average is worked out on demand.
 */
package com.talnolio.xrebel.stats;

public class Metric {

  private String name;
  private long min;
  private long max;
  private long count;
  private long sum;

  protected Metric(String name) {
    this.name = name;
  }

  protected Metric(String name, long min, long max, long count, long sum) {
    this.name = name;
    this.min = min;
    this.max = max;
    this.count = count;
    this.sum = sum;
  }

  public String getName() {
    return name;
  }

  public long getMin() {
    return min;
  }

  public long getMax() {
    return max;
  }

  public long getCount() {
    return count;
  }

  public long getSum() {
    return sum;
  }

  public void record(long value) {
    count++;
    sum += value;
    // min and max start at 0, so the first sample must set both. Recording 5 first gives min 5 and
    // max 5 instead of min 0.
    if (count == 1 || value < min) {
      min = value;
    }
    if (count == 1 || value > max) {
      max = value;
    }
  }

  public double getAverage() {
    if (count == 0) {
      return 0;
    } else {
      // Multiplying by 1.0 forces floating-point division: a sum of 7 over a count of 2 gives 3.5,
      // not 3.
      return sum / (count * 1.0);
    }
  }

}
