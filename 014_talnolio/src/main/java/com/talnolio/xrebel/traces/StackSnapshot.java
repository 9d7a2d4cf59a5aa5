/*
 * Read access to a captured stack as line numbers and method infos.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

import java.util.Iterator;

public interface StackSnapshot {
  public int[] getLineNumbers();

  public Iterator<MethodInfo> getMethodInfos();
}
