package com.talnolio.xrebel;

/**
 * Counts of the reports made on one thread.
 */
public class ThreadStats {

  private final long threadId;
  private final long startedAt;
  private int handledCount;
  private int unhandledCount;

  ThreadStats(long threadId, long startedAt) {
    this.threadId = threadId;
    this.startedAt = startedAt;
  }

  public long getThreadId() {
    return threadId;
  }

  public long getStartedAt() {
    return startedAt;
  }

  public int getHandledCount() {
    return handledCount;
  }

  public int getUnhandledCount() {
    return unhandledCount;
  }
}
