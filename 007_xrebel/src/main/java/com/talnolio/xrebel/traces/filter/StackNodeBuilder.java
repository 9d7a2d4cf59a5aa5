/*
 * Turns a recorded call tree into a pruned StackNode tree for display. It keeps a method when its
 * own time, its drop in time against the nearest kept ancestor, or its I/O queries make it of
 * interest. buildResult fixes the total execution time and walks from the root through
 * buildStackNode, which classifies each node, recurses through buildChildNodes and links kept
 * children with attachTraces. Shares are fractions of the total until createStackNode rounds them
 * to display percents. The call tree is truncated after the walk, so it cannot be walked again.
 */
package com.talnolio.xrebel.traces.filter;

import com.talnolio.xrebel.remote.IoTimeCalculator;
import com.talnolio.xrebel.sdk.MethodOfInterestType;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNode;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.traces.CallTraceTree;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Generates memory optimized StackNode from CallTraceTree
 */
public class StackNodeBuilder implements Callable {
  protected final CallTraceTree callTree;
  /**
   * Total time of the tree that percentOfTotal divides by; buildResult sets it before any node is
   * built.
   */
  protected long executionTime;
  private final TracesConfiguration config;
  private final IoTimeCalculator ioTimeCalculator;

  public StackNodeBuilder(CallTraceTree callTree, TracesConfiguration config, IoTimeCalculator ioTimeCalculator) {
    this.callTree = callTree;
    this.config = config;
    this.ioTimeCalculator = ioTimeCalculator;
  }

  public TraceResult buildResult() throws Exception {
    executionTime = callTree.getExecutionTime();

    StackNode root = buildStackNode(callTree.root(), 1);

    // don't need calltree after this.
    callTree.truncate();

    return new TraceResult(executionTime, root);
  }

  protected StackNode buildStackNode(CallTraceNode node, double parentPercentage) {
    // Async trees get a share of 0, so with a non-negative threshold the cumulative-delta case
    // never applies to them.
    double percentage = percentOfTotal(node.getExecutionTime());
    if (callTree.isAsync()) {
      percentage = 0;
    }

    // Own time leaves out the time of the node's I/O queries, is floored at 0 and is capped at the
    // node's share; e.g. total 1000, own time 300 and I/O 100 give 0.2.
    double ownTimePercentage =
        percentOfTotal(Math.max(0, node.getOwnTime() - ioTimeCalculator.calculate(node.getIOQueries())));
    ownTimePercentage = Math.min(percentOfTotal(node.getExecutionTime()), ownTimePercentage);

    MethodOfInterestType type = classifyNode(node, parentPercentage, percentage,
        ownTimePercentage);

    StackNode currentNode = null;
    List<StackNode> children = null;

    // A kept node passes its own share down, so its children measure their delta against it; a
    // NONE node passes its parent's share through, so deltas reach past dropped ancestors.
    if (type != MethodOfInterestType.NONE) {
      currentNode = createStackNode(node, percentage, ownTimePercentage, type);
      children = buildChildNodes(node, percentage);
    } else {
      children = buildChildNodes(node, parentPercentage);
    }

    // buildChildNodes returns null, never an empty list, so a NONE node with no kept descendants
    // yields null and its subtree is dropped; with kept descendants it is still created, keeping
    // the path to them.
    if (currentNode != null || children != null) {
      if (currentNode == null) {
        currentNode = createStackNode(node, percentage, ownTimePercentage, type);
      }
      attachTraces(currentNode, children);
    }

    return currentNode;
  }

  private double percentOfTotal(long time) {
    return executionTime > 0 ? ((double) time) / executionTime : 0;
  }

  /**
   * The list is created only when a child is kept, so null means no child was kept.
   */
  protected List<StackNode> buildChildNodes(CallTraceNode node, double parentPercentage) {
    List<StackNode> staffAttached = null;
    for (CallTraceNode child : node.children()) {
      StackNode stackNode = buildStackNode(child, parentPercentage);
      if (stackNode != null) {
        if (staffAttached == null) {
          staffAttached = new LinkedList<StackNode>();
        }
        staffAttached.add(stackNode);
      }
    }
    return staffAttached;
  }

  /**
   * Sets the children and their parent links; a NONE node becomes visible as the parent of a delta
   * child, and a sole delta child that has children of its own is hidden.
   */
  private void attachTraces(StackNode node, List<StackNode> children) {
    if (children == null) {
      return;
    }
    node.traces = children;
    for (StackNode child : node.traces) {
      child.parent = node;
      markParentOfDelta(node, child);
      hideSingleChildDelta(node, child);
    }
  }

  private void markParentOfDelta(StackNode node, StackNode child) {
    if (node.type == MethodOfInterestType.NONE && child.type == MethodOfInterestType.CUMULATIVE_DELTA) {
      node.type = MethodOfInterestType.PARENT_OF_CUMULATIVE_DELTA;
      node.hidden = false;
      if (config.addTypeToName) {
        node.addTypeToName();
      }
    }
  }

  private void hideSingleChildDelta(StackNode node, StackNode child) {
    if (child.traces != null &&
        child.type == MethodOfInterestType.CUMULATIVE_DELTA &&
        node.traces.size() == 1) {
      child.hidden = true;
    }
  }

  protected StackNode createStackNode(CallTraceNode node, double percentage, double ownTimePercentage, MethodOfInterestType type) {
    MethodInfo m = node.methodInfo();
    StackNode stackNode = new StackNode(node.methodId(), m.packageName, m.className, m.methodName, m.sourceFile,
        roundPercent(percentage),
        roundPercent(ownTimePercentage),
        type == MethodOfInterestType.NONE, node.getIOQueries(),
        node.getOrmQuery(), type, node.getJspInfo(), callTree.isAsync());
    if (config.addTypeToName) {
      stackNode.addTypeToName();
    }
    return stackNode;
  }

  /**
   * Multiply by 10000 to get centipercents, round to it, and divide by 100 to get ready for display.
   */
  private double roundPercent(double percentage) {
    // E.g. 0.12345 gives round(1234.5) = 1235, then 12.35.
    return Math.round(percentage * 10000) / 100d;
  }

  /**
   * The first matching case wins: root, own time above the threshold, cumulative delta, then I/O
   * queries. With threshold 0.05, parent share 0.5 and node share 0.3 give a delta of 0.2, so the
   * node is CUMULATIVE_DELTA; a node share of 0.48 gives 0.02, too small.
   */
  protected MethodOfInterestType classifyNode(CallTraceNode node, double parentPercentage,
                                              double percentage, double ownTimePercentage) {
    if (node.isRoot()) {
      return MethodOfInterestType.ROOT;
    } else if (ownTimePercentage > config.threshold) {
      return MethodOfInterestType.OWN_TIME;
    } else if ((parentPercentage - percentage) >= config.threshold && (percentage > config.threshold)) {
      return MethodOfInterestType.CUMULATIVE_DELTA;
    } else if (hasIoQueries(node)) {
      return MethodOfInterestType.IO_QUERY;
    } else {
      return MethodOfInterestType.NONE;
    }
  }

  private boolean hasIoQueries(CallTraceNode node) {
    // Counts only when the configuration enables I/O queries of interest; a null or empty list
    // counts as none.
    return config.ioQueriesOfInterest && node.getIOQueries() != null && !node.getIOQueries().isEmpty();
  }

  @Override
  public Object call() throws Exception {
    return buildResult();
  }

}
