/*
 * Holds two blocks of frame data as parallel method-id and line-number arrays. Only the first
 * recentCount entries of the recent block count, while the older block is used at full length.
 */
package com.talnolio.xrebel.traces.stack;

public class StackSnapshot {
  public final long[] recentMethodIds;
  public final int[] recentLineNumbers;
  public final int recentCount;

  public final long[] olderMethodIds;
  public final int[] olderLineNumbers;

  public StackSnapshot(long[] recentMethodIds, int[] recentLineNumbers, int recentCount,
                          long[] olderMethodIds, int[] olderLineNumbers)
  {
    this.recentMethodIds = recentMethodIds;
    this.recentLineNumbers = recentLineNumbers;
    this.recentCount = recentCount;
    this.olderMethodIds = olderMethodIds;
    this.olderLineNumbers = olderLineNumbers;
  }
}
