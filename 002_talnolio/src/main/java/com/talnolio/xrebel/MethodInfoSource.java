/*
 * Supplies the caller's method information recorded with each collected log entry.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

public interface MethodInfoSource {
  public MethodInfo getMethodInfo();
}
