/*
 * Immutable result of taking a snapshot: its id, tree rows and their count, size and diff totals,
 * stats, and the names of stored snapshots.
 */
package com.talnolio.xrebel.sdk.session;

import java.util.List;

public class SnapshotTakenResponse {
  public final long id;
  public final List<TreeElement> field;
  public final int fieldCount;
  public final long totalSize;
  public final long totalDiff;
  public final SnapshotStats stats;
  public final List<String> storedSnapshots;

  /**
   * fieldCount comes last here and is stored without being checked against field's size; both
   * lists are kept as given.
   */
  public SnapshotTakenResponse(long id, List<TreeElement> field,
      long totalSize, long totalDiff, SnapshotStats stats,
      List<String> storedSnapshots, int fieldCount) {
    this.id = id;
    this.field = field;
    this.fieldCount = fieldCount;
    this.totalSize = totalSize;
    this.totalDiff = totalDiff;
    this.stats = stats;
    this.storedSnapshots = storedSnapshots;
  }
}
