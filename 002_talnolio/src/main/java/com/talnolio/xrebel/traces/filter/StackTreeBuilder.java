/*
 * Builds a tree of StackNodes that keeps only the frames classify marks as interesting, plus the
 * ancestors needed to reach them. build fixes the tree's total time, walks from the root with a
 * parent ratio of 1.0, and only then truncates the tree, since the walk reads the tree. Each
 * interesting node becomes the new reference ratio for its descendants. A node that is not
 * interesting but has kept descendants is still created, with hidden set, so the path stays
 * connected. attachTraces then links children to parents and adjusts types and visibility.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.remote.ExecutionTimeProvider;
import com.talnolio.xrebel.sdk.MethodOfInterestType;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNode;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class StackTreeBuilder implements Callable {

  protected final CallTraceTree tree;
  /**
   * Set in build rather than the constructor, so it always matches the tree at the time build is
   * called.
   */
  protected long executionTime;

  private final TracesConfiguration configuration;
  private final ExecutionTimeProvider ioTimer;

  public StackTreeBuilder(CallTraceTree tree, TracesConfiguration configuration, ExecutionTimeProvider ioTimer) {
    this.tree = tree;
    this.configuration = configuration;
    this.ioTimer = ioTimer;
  }

  public TraceResult build() throws Exception {
    this.executionTime = tree.getExecutionTime();
    StackNode root = buildNode(tree.root(), 1.0);
    tree.truncate();
    return new TraceResult(executionTime, root);
  }

  protected StackNode buildNode(CallTraceNode node, double parentExecutionRatio) {
    // calculate ratios
    double executionRatio = (double) node.getExecutionTime() / executionTime;
    // async trees report a zero execution ratio
    if (tree.isAsync()) {
      executionRatio = 0.0;
    }

    long ioTime = ioTimer.getTotalExecutionTime(node.getIOQueries());
    long ownTime = Math.max(0, node.getOwnTime() - ioTime);
    double ownExecutionRatio = (double) ownTime / executionTime;
    // In an async tree the total ratio is 0, so this also forces the own ratio to 0 for a
    // non-negative own time.
    ownExecutionRatio = Math.min(executionRatio, ownExecutionRatio); // own ratio never exceeds the total ratio

    StackNode stackNode = null;
    MethodOfInterestType type = classify(node, parentExecutionRatio, executionRatio, ownExecutionRatio);

    if (type != MethodOfInterestType.NONE) {
      stackNode = createStackNode(node, executionRatio, ownExecutionRatio, type);
      // Children measure their cumulative delta against this node's ratio instead of the ratio
      // inherited from an ancestor that was not interesting.
      parentExecutionRatio = executionRatio;
    }

    List<StackNode> traces = buildChildren(node, parentExecutionRatio);

    if (stackNode == null && traces != null) {
      // Created with type NONE, which createStackNode turns into hidden = true, so this frame only
      // connects its kept descendants to the tree.
      stackNode = createStackNode(node, executionRatio, ownExecutionRatio, type);
    }

    if (stackNode == null) {
      return null;
    }

    attachTraces(stackNode, traces);
    return stackNode;
  }

  protected List<StackNode> buildChildren(CallTraceNode node, double parentExecutionRatio) {
    List<StackNode> traces = null;
    for (CallTraceNode child : node.children()) {
      final StackNode stackNode = buildNode(child, parentExecutionRatio);
      if (stackNode != null) {
        if (traces == null) {
          traces = new LinkedList<StackNode>();
        }
        traces.add(stackNode);
      }
    }
    return traces;
  }

  private void attachTraces(StackNode stackNode, List<StackNode> traces) {
    if (traces == null) {
      return;
    }
    stackNode.traces = traces;
    for (StackNode trace : stackNode.traces) {
      trace.parent = stackNode;
      markParent(stackNode, trace);
      hideSingleChild(stackNode, trace);
    }
  }

  private void markParent(StackNode stackNode, StackNode trace) {
    // A connecting frame whose child is a CUMULATIVE_DELTA is promoted and made visible. This runs
    // once per child, so any such child triggers it.
    if (stackNode.type == MethodOfInterestType.NONE && trace.type == MethodOfInterestType.CUMULATIVE_DELTA) {
      stackNode.type = MethodOfInterestType.PARENT_OF_CUMULATIVE_DELTA;
      stackNode.hidden = false; // make the parent frame visible

      if (configuration.debugMethodInfo) {
        stackNode.addTypeToName();
      }
    }
  }

  /**
   * Hides a cumulative delta child that has traces of its own when it is the only child
   */
  private void hideSingleChild(StackNode stackNode, StackNode trace) {
    if (trace.traces != null && trace.type == MethodOfInterestType.CUMULATIVE_DELTA && stackNode.traces.size() == 1) {
      trace.hidden = true;
    }
  }

  /**
   * Ratios are stored as percentages rounded by roundPercent. A node is hidden exactly when its
   * type is NONE.
   */
  protected StackNode createStackNode(
    CallTraceNode node,
    double executionRatio,
    double ownExecutionRatio,
    MethodOfInterestType type)
  {
    MethodInfo method = node.methodInfo();
    StackNode stackNode = new StackNode(
      node.methodId(),
      method.packageName,
      method.className,
      method.methodName,
      method.sourceFile,
      roundPercent(executionRatio),
      roundPercent(ownExecutionRatio),
      type == MethodOfInterestType.NONE,
      node.getIOQueries(),
      node.getOrmQuery(),
      type,
      node.getJspInfo(),
      tree.isAsync()
    );

    if (configuration.debugMethodInfo) {
      stackNode.addTypeToName();
    }

    return stackNode;
  }

  /**
   * Converts a ratio to a percentage rounded to two decimal places.
   */
  private double roundPercent(double ratio) {
    // Example: a ratio of 0.123456 becomes 1234.56, rounds to 1235, and gives 12.35.
    return Math.round(ratio * 10000d) / 100d;
  }

  /**
   * The first matching rule wins: root, then own time, then cumulative delta, then IO. With a
   * threshold of 0.05, a parent ratio of 0.60, a ratio of 0.40 and an own ratio of 0.01, the delta
   * is 0.20 ≥ 0.05 and 0.40 > 0.05, so the result is CUMULATIVE_DELTA. In async trees the ratios
   * are 0, so with a non-negative threshold only ROOT or IO_QUERY can apply.
   */
  protected MethodOfInterestType classify(CallTraceNode node, double parentExecutionRatio, double executionRatio, double ownExecutionRatio) {
    if (node.isRoot()) {
      return MethodOfInterestType.ROOT;
    }
    if (ownExecutionRatio > configuration.filterThreshold) {
      return MethodOfInterestType.OWN_TIME;
    }
    if ((parentExecutionRatio - executionRatio) >= configuration.filterThreshold
      && executionRatio > configuration.filterThreshold)
    {
      return MethodOfInterestType.CUMULATIVE_DELTA;
    }
    if (hasIoQueries(node)) {
      return MethodOfInterestType.IO_QUERY;
    }
    return MethodOfInterestType.NONE;
  }

  private boolean hasIoQueries(CallTraceNode node) {
    // IO alone makes a node interesting only when showAllIo is on.
    return configuration.showAllIo && node.getIOQueries() != null && !node.getIOQueries().isEmpty();
  }

  public Object call() throws Exception {
    return build();
  }

}
