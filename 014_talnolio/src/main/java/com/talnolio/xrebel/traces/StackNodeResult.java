/*
 * Immutable holder pairing a trace id and its stack node with whether trace data is enabled.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.StackNode;

public class StackNodeResult {
  public final long traceId;
  public final StackNode stackNode;
  public final boolean traceDataEnabled;

  public StackNodeResult(long traceId, StackNode stackNode, boolean traceDataEnabled) {
    this.traceId = traceId;
    this.stackNode = stackNode;
    this.traceDataEnabled = traceDataEnabled;
  }
}
