/*
 * Running minimum, maximum, count and sum of long samples, from which the average is derived;
 * StatsManager persists these four fields per metric.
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

  public void addSample(long value) {
    this.count += 1;
    this.sum += value;

    // The count == 1 test lets the first sample replace the zero defaults; samples 5 then 3 give
    // min 3 and max 5.
    if (count == 1 || value < min) {
      this.min = value;
    }

    if (count == 1 || value > max) {
      this.max = value;
    }
  }


  public double getAverage() {
    // Returning 0 for an empty metric avoids the NaN of 0.0/0.0.
    if (count == 0) return 0;
    else return (double) sum / (double) count;
  }
}
