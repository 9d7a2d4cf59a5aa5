/*
 * Accessors for a captured call stack's frame ids, methods and depth.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

import java.util.Iterator;

public interface StackSnapshot {

  int[] getFrameIds();
  Iterator<MethodInfo> getMethods();
  int getDepth();

}
