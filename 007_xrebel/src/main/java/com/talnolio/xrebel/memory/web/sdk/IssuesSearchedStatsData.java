package com.talnolio.xrebel.memory.web.sdk;

/**
 * Immutable; a cached copy is made with makeCachedVersion rather than by changing the flag.
 */
public final class IssuesSearchedStatsData {

  /**
   * Whether the results are cached or the search was actually performed.
   */
  public final boolean cached;

  /**
   * How long the search took.
   */
  public final long searchDuration;

  /**
   * Number of objects recorded.
   */
  public final long objectsRecorded;

  /**
   * Size of the heap at the time of the search
   */
  public final long heapSize;

  /**
   * An empty cached result: cached is true and every count is zero.
   */
  public IssuesSearchedStatsData() {
    this(true, 0, 0, 0);
  }

  /**
   * Public stats from a real search are never marked cached.
   */
  public IssuesSearchedStatsData(long searchDuration, long objectsRecorded, long heapSize) {
    this(false, searchDuration, objectsRecorded, heapSize);
  }

  private IssuesSearchedStatsData(boolean cached, long searchDuration, long objectsRecorded, long heapSize) {
    this.cached = cached;
    this.searchDuration = searchDuration;
    this.objectsRecorded = objectsRecorded;
    this.heapSize = heapSize;
  }

  /**
   * Copies every count but sets cached to true, e.g. duration 120, objects 5000, heap 64000 keep
   * those values.
   */
  public IssuesSearchedStatsData makeCachedVersion() {
    return new IssuesSearchedStatsData(true, searchDuration, objectsRecorded, heapSize);
  }

}
