/*
 * Carries refreshed tree rows and their separately supplied count, with no snapshot id or totals.
 */
package com.talnolio.xrebel.sdk.session;

import java.util.List;

public class SnapshotUpdateResponse {
  public final List<TreeElement> field;
  public final int fieldCount;

  public SnapshotUpdateResponse(List<TreeElement> field, int fieldCount) {
    this.field = field;
    this.fieldCount = fieldCount;
  }
}
