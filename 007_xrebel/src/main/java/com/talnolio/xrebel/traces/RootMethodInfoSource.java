/*
 * Supplies the method info of the current trace node, or of the root node, through
 * CurrentTraceNodes, so callers get the method in scope without handling the trace context
 * themselves.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.MethodInfoProvider;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.traces.CallTraceNode;

@Singleton
public class RootMethodInfoSource implements MethodInfoProvider {

  private final CurrentTraceNodes currentTraceNodes;

  @Inject
  public RootMethodInfoSource(CurrentTraceNodes currentTraceNodes) {
    this.currentTraceNodes = currentTraceNodes;
  }

  @Override
  public MethodInfo getMethodInfo() {
    CallTraceNode currentTraceNode = currentTraceNodes.currentTraceNode();
    // Outside a trace there is no node, so null is returned rather than calling methodInfo.
    return currentTraceNode == null ? null : currentTraceNode.methodInfo();
  }

}
