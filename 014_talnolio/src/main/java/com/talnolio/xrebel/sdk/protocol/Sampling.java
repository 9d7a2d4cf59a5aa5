/*
 * Immutable count of similar hits seen between a period start and end, attached to a request as
 * optional sampling data.
 */
package com.talnolio.xrebel.sdk.protocol;

public class Sampling {
  public final int similarHitCount;
  public final long periodStart;
  public final long periodEnd;

  public Sampling(int similarHitCount, long periodStart, long periodEnd) {
    this.similarHitCount = similarHitCount;
    this.periodStart = periodStart;
    this.periodEnd = periodEnd;
  }
}
