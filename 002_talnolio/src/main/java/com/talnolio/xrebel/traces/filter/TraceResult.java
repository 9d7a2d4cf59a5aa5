/*
 * Carries the outcome of a trace build: the total execution time, the root StackNode and,
 * optionally, call-trace node data.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNodeData;

public class TraceResult
{
  public final long executionTime;
  public final StackNode stackNode;
  public final CallTraceNodeData callTraceData;
  
  public TraceResult(long executionTime, StackNode stackNode)
  {
    this.executionTime = executionTime;
    this.stackNode = stackNode;
    // Results from the stack tree alone carry no call-trace data.
    this.callTraceData = null;
  }

  public TraceResult(TraceResult base, CallTraceNodeData callTraceData)
  {
    // Copies the time and stack node from an existing result and adds call-trace data, as
    // CallTraceDataBuilder does with its delegate's result.
    this.executionTime = base.executionTime;
    this.stackNode = base.stackNode;
    this.callTraceData = callTraceData;
  }
}
