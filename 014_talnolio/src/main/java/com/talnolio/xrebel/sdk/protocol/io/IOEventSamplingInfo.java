package com.talnolio.xrebel.sdk.protocol.io;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

/**
 * A class to hold information about a sampled event, e.g. have we seen more events of similar nature than this one.
 */
public class IOEventSamplingInfo {

  /**
   * Represents the number of occurrences of this event in the actual (unsampled) dataset,
   * 1 by default if the event has not been merged.
   */
  public final int count;

  /**
   * Represents the average duration for events that have been merged into this one,
   * <code>null</code> if no merges have occurred.
   */
  @Nullable
  public final Long duration;

  /**
   * Represents the average resultSize for events that have been merged into this one,
   * <code>null</code> if no merges have occurred.
   */
  @Nullable
  public final Integer resultSize;

  // for Jackson
  private IOEventSamplingInfo() {
    // count starts at 1 so that an object read without a count still stands for one event rather
    // than zero.
    this.count = 1;
    this.duration = null;
    this.resultSize = null;
  }

  /**
   * count is the total number of events this one stands for; duration and resultSize are averages
   * over the merged events.
   */
  public IOEventSamplingInfo(int count, @Nullable Long duration, @Nullable Integer resultSize) {
    this.count = count;
    this.duration = duration;
    this.resultSize = resultSize;
  }
}
