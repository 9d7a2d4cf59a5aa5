/*
 * Holds the outcome of building a trace: total execution time, the StackNode tree, optional
 * CallTraceNodeData and an async flag, all final. Only the four-argument constructor sets async.
 * The two-argument one leaves nodeData null, and the copying one takes time and node from an
 * earlier result and adds nodeData.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNodeData;

public class TraceResult {

  public final long executionTime;
  public final StackNode node;

  public final CallTraceNodeData nodeData;

  public final boolean async;

  public TraceResult(long executionTime, StackNode node, CallTraceNodeData nodeData, boolean async) {
    this.executionTime = executionTime;
    this.node = node;
    this.nodeData = nodeData;
    this.async = async;
  }

  public TraceResult(long executionTime, StackNode node) {
    this.executionTime = executionTime;
    this.node = node;
    this.nodeData = null;
    this.async = false;
  }

  public TraceResult(TraceResult traceResult, CallTraceNodeData nodeData) {
    this.executionTime = traceResult.executionTime;
    this.node = traceResult.node;
    this.nodeData = nodeData;
    this.async = false;
  }

}
