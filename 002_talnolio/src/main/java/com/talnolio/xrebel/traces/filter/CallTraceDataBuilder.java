/*
 * Turns a recorded call tree into pruned per-node data and pairs it with another task's result.
 * buildNode walks depth first and works bottom up: a node's children are built first, so a node is
 * dropped only when none of its descendants survived and the node itself is prunable. Once all
 * node data is built, the delegate is called, and its TraceResult is copied into a new TraceResult
 * that carries the node data.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.remote.ExecutionTimeProvider;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNode;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNodeData;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class CallTraceDataBuilder implements Callable {

  private final Callable<TraceResult> delegate;
  private final CallTraceTree tree;
  /**
   * Total time of the whole tree, read once in the constructor and used as the denominator for
   * each node's share in isPrunable.
   */
  private final long executionTime;

  private final TracesConfiguration configuration;
  private final ExecutionTimeProvider ioTimer;

  public CallTraceDataBuilder(Callable<TraceResult> delegate, CallTraceTree tree, TracesConfiguration configuration, ExecutionTimeProvider ioTimer) {
    this.delegate = delegate;
    this.tree = tree;
    this.configuration = configuration;
    this.executionTime = tree.getExecutionTime();
    this.ioTimer = ioTimer;
  }

  public TraceResult build() throws Exception {
    // The tree is walked before the delegate runs; the delegate's result supplies executionTime
    // and stackNode, and the walked data is added alongside them.
    CallTraceNodeData callTraceData = buildNode(tree.root());
    return new TraceResult(delegate.call(), callTraceData);
  }

  private CallTraceNodeData buildNode(CallTraceNode node) {
    List<CallTraceNodeData> children = buildChildren(node.children());

    // A null child list means no child survived. A node with surviving children is always kept, so
    // the path down to them is preserved.
    if (children == null && isPrunable(node)) {
      return null;
    }

    return new CallTraceNodeData(
      node.methodInfo(),
      node.getExecutionTime(),
      Math.max(0, node.getOwnTime() - ioTimer.getTotalExecutionTime(node.getIOQueries())),
       node.getIOQueries(),
      node.getOrmQuery(),
      node.getJspInfo(),
      node.isRoot(),
      children
    );
  }

  private List<CallTraceNodeData> buildChildren(Collection<? extends CallTraceNode> children) {
    List<CallTraceNodeData> result = new ArrayList<>(children.size());
    for (CallTraceNode child : children) {
      final CallTraceNodeData callTraceNodeData = buildNode(child);
      if (callTraceNodeData != null) {
        result.add(callTraceNodeData);
      }
    }
    // An empty list becomes null, so callers can test for "no surviving children" with a null
    // check.
    return result.isEmpty() ? null : result;
  }

  private boolean isPrunable(CallTraceNode node) {
    // The root is never pruned, and neither is a node with IO queries. Otherwise the node goes
    // when its share of total time is under filterThreshold: 30 of 1000 with a threshold of 0.05
    // gives 0.03, so it is pruned.
    return !node.isRoot()
      && (node.getIOQueries() == null || node.getIOQueries().isEmpty())
      && ((double) node.getExecutionTime() / executionTime) < configuration.filterThreshold;
  }

  public Object call() throws Exception {
    return build();
  }

}
