/*
 * Builds a CallTraceNodeData tree from the call tree. It keeps the root, nodes with I/O queries,
 * nodes whose share of total time reaches the threshold, and any node with a kept descendant.
 * buildResult walks the tree first, then runs the wrapped callable and joins its result with the
 * new data.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.remote.IoTimeCalculator;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNode;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNodeData;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Generates CallTraceNodeData tree.
 */
public class CallTraceDataBuilder implements Callable {

  private final CallTraceTree callTree;
  private final TracesConfiguration config;
  private final long executionTime;
  private final Callable<TraceResult> resultCallable;
  private final IoTimeCalculator ioTimeCalculator;

  public CallTraceDataBuilder(Callable<TraceResult> resultCallable, CallTraceTree callTree, TracesConfiguration config, 
      IoTimeCalculator ioTimeCalculator) {
    this.resultCallable = resultCallable;
    this.callTree = callTree;
    this.config = config;
    this.executionTime = callTree.getExecutionTime();
    this.ioTimeCalculator = ioTimeCalculator;
  }

  public TraceResult buildResult() throws Exception {
    CallTraceNodeData root = buildNodeData(callTree.root());
    // The walk must come before resultCallable.call(), because a callable such as StackNodeBuilder
    // truncates the tree when it finishes.
    return new TraceResult(resultCallable.call(), root);
  }

  private CallTraceNodeData buildNodeData(CallTraceNode node) {
    // Children are built first, so a node that would be dropped on its own is kept when any
    // descendant is kept.
    List<CallTraceNodeData> childData = buildChildData(node.children());

    if (childData == null && isIrrelevant(node)) {
      return null;
    }

    long selfTime = Math.max(0, node.getOwnTime() - ioTimeCalculator.calculate(node.getIOQueries()));
    return new CallTraceNodeData(node.methodInfo(), node.getExecutionTime(),
        selfTime,
        node.getIOQueries(), node.getOrmQuery(), node.getJspInfo(), node.isRoot(), childData);
  }

  private List<CallTraceNodeData> buildChildData(Collection<? extends CallTraceNode> children) {
    List<CallTraceNodeData> attachedStuff = new ArrayList<CallTraceNodeData>(children.size());
    for (CallTraceNode child : children) {
      CallTraceNodeData data = buildNodeData(child);
      if (data != null) {
        attachedStuff.add(data);
      }
    }
    // Null instead of an empty list, which buildNodeData reads as no kept children.
    return attachedStuff.isEmpty() ? null : attachedStuff;
  }

  private boolean isIrrelevant(CallTraceNode node) {
    // With threshold 0.01 and total 1000, a non-root node of 5 without queries has share 0.005 and
    // is irrelevant. With a total of 0 the ratio is NaN or infinite, so the comparison is false
    // and the node is kept.
    boolean isIrrelevant =
        // event is not root
        !node.isRoot()
            // event does not have i/o queries
            && ((node.getIOQueries() == null || node.getIOQueries().isEmpty())
            // node's percentage of total execution time is below threshold
            && ((double) node.getExecutionTime()) / executionTime < config.threshold);

    return isIrrelevant;
  }

  @Override
  public Object call() throws Exception {
    return buildResult();
  }
}
