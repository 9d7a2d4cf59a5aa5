/*
 * Immutable summary for one type of I/O, with its driver and framework, holding the maximum and
 * average of both duration and count; maximums are whole numbers, while averages are doubles so
 * fractional means are kept.
 */
package com.talnolio.xrebel.sdk.protocol;

public final class IOStats {

  public final String type;

  public final long durationMax;
  public final double durationAvg;
  public final long countMax;
  public final double countAvg;

  public final String driver;
  public final String framework;

  /**
   * Leaves the strings null and the numbers zero.
   */
  @SuppressWarnings("unused")
  private IOStats() {
    this.type = null;
    this.durationAvg = 0;
    this.durationMax = 0;
    this.countAvg = 0;
    this.countMax = 0;
    this.driver = null;
    this.framework = null;
  }

  public IOStats(String type, long durationMax, double durationAvg, long countMax, double countAvg, String driver, String framework) {
    this.type = type;
    this.durationMax = durationMax;
    this.durationAvg = durationAvg;
    this.countMax = countMax;
    this.countAvg = countAvg;
    this.driver = driver;
    this.framework = framework;
  }
}
