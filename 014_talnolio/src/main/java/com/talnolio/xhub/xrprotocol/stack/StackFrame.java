/*
 * Immutable description of one stack frame, whose className is serialized under the JSON key
 * "class" through the bundled Jackson annotation.
 */
package com.talnolio.xhub.xrprotocol.stack;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

public final class StackFrame {

  @JsonProperty("class")
  public final String className;

  public final String methodName;

  @Nullable
  public final String fileName;
  public final int lineNumber;
  @Nullable
  public final Boolean isNative;

  @Nullable
  public final FrameMetadata metadata;

  /**
   * This private constructor zeroes every field, so instances hold data only after reflective
   * population.
   */
  private StackFrame() {
    className = null;
    methodName = null;
    fileName = null;
    //noinspection ConstantConditions
    lineNumber = 0;
    metadata = null;
    isNative = null;
  }
}
