/*
 * Keeps a running minimum, maximum, count and sum for one named stat; StatsManager rebuilds it
 * from stored values, feeds new values through record, and writes the four numbers back.
 */
package com.talnolio.xrebel.stats;

/**
 * Stores min, max, count and sum of the values recorded for a named stat.
 */
public class DurationStats {

  private String name;

  private long min;

  private long max;

  private long count;

  private long sum;

  protected DurationStats(String name) {
    this.name = name;
  }

  protected DurationStats(String name, long min, long max, long cnt, long sum) {
    this.name = name;
    this.min = min;
    this.max = max;
    this.count = cnt;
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
    this.count++;
    this.sum += value;
    // The count == 1 test makes the first value set both min and max, so a starting 0 is not kept:
    // recording 5 then 3 gives min 3 and max 5.
    if (count == 1 || value < this.min) {
      this.min = value;
    }
    if (count == 1 || value > this.max) {
      this.max = value;
    }
  }

  public double getMean() {
    // Empty stats give 0 instead of dividing by zero; a sum of 10 over a count of 4 gives 2.5.
    return this.count == 0 ? 0 : (double)this.sum / (double)this.count;
  }
}
