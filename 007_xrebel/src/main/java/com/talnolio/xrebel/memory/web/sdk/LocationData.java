package com.talnolio.xrebel.memory.web.sdk;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

/**
 * One place an issue was found: a field of a declaring class, with counts and memory sizes.
 */
public class LocationData {

  /**
   * The field that the issue was found in.
   */
  public final String fieldName;

  /**
   * The reflected type of the class that declares the field.
   */
  public final ReflectTypeData declaringClass;

  /**
   * Number of instances found.
   */
  public final int instanceCount;

  /**
   * Used memory for this location.
   */
  public final int usedMemory;

  /**
   * Wasted memory for this location.
   */
  @Nullable
  public final Integer wastedMemory;

  /**
   * No argument is checked; wastedMemory may be null when no waste figure applies.
   */
  public LocationData(String fieldName, ReflectTypeData declaringClass, int instanceCount, int usedMemory, Integer wastedMemory) {
    this.fieldName = fieldName;
    this.declaringClass = declaringClass;
    this.instanceCount = instanceCount;
    this.usedMemory = usedMemory;
    this.wastedMemory = wastedMemory;
  }
}
