/*
 * Memory issue for a sparse array field; it records the field's type and wraps its single location
 * into the one-element set the superclass expects.
 */
package com.talnolio.xrebel.memory.web.sdk;

import com.talnolio.xrebel.SetFactory;
import com.talnolio.xrebel.memory.issues.sdk.IssueTypes;

public class SparseArrayIssueData extends MemoryIssueData {

  /**
   * The type of the field.
   */
  public final ReflectTypeData fieldType;

  public SparseArrayIssueData(IssueTypes type, ReflectTypeData fieldType, LocationData location) {
    super(type, SetFactory.newHashSet(new LocationData[]{location}));
    this.fieldType = fieldType;
  }

}
