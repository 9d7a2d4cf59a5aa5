/*
 * Records aggregated timing for one call path in a call tree, with one node per method id under
 * each parent, so repeated calls from the same parent merge into a single node. The owning tree
 * moves down with newNode or oldNode as methods start. It moves back up with the parent that end
 * returns. Each end adds the call's time to this node and to the parent's childTime, so own time
 * is the difference between the two. Child and pruned counters flow up to the parent at each end
 * and also collect into running totals. Nodes also keep the IO query ids and the first ORM query
 * id seen while they were current.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.collections.LongToObjectMap;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNode;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.traces.JspMethodInfo;
import com.talnolio.xrebel.traces.MethodInfoRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CallTraceNodeImpl implements CallTraceNode {
  public final long methodId;
  public final MethodInfo methodInfo;

  /**
   * Only the constructor sets this, and it always assigns false.
   */
  public final boolean boundaryMethod;

  /**
   * Back-reference to the owning tree; transient keeps it out of Java serialization.
   */
  public final transient CallTraceTreeImpl tree;
  public final CallTraceNodeImpl parent;
  /**
   * Null until the first child is added; keyed by method id, so there is at most one child per
   * method id.
   */
  private volatile LongToObjectMap<CallTraceNodeImpl> children;

  /**
   * Sum over every recorded end of this node; childTime is the sum of its children's recorded
   * times.
   */
  protected volatile long executionTime = 0;
  protected volatile long childTime = 0;
  //actual children counter that will determine leaf nodes
  private long childCounter = 0;
  //total children counter for further snapshot time calculations
  public long childCounterTotal = 0;

  //how many times is a specific node pruned ; this will determine leafs
  private long prunedCounter = 0;
  //total pruned counter for further snapshot time calculations
  public long prunedCounterTotal = 0;
  /**
   * Stack depth this node sits at, with the root at 0; the tree compares it with its own
   * stackDepth to tell whether the node path has caught up with the call stack.
   */
  protected final int depth;


  public CallTraceNodeImpl(CallTraceNodeImpl parent, CallTraceTreeImpl tree, long methodId, int depth) {
    this.depth = depth;
    this.parent = parent;
    this.methodId = methodId;
    this.tree = tree;
    // The root is created with id -1, and toString treats a null methodInfo as the root.
    this.methodInfo = this.tree.methodRegistry.get(methodId);
    boundaryMethod = false;
  }

  /**
   * Reuses the existing child for the same method id, so each repeated invocation adds to one
   * node. The per-invocation counters are reset on every entry, while the totals keep growing.
   */
  public CallTraceNodeImpl newNode(long methodId, int depth) {
    CallTraceNodeImpl node = getOrCreateChildren().get(methodId);
    if (node == null) {
      node = new CallTraceNodeImpl(this, tree, methodId, depth);
      // children is non-null here because getOrCreateChildren has just assigned it.
      children.put(methodId, node);
    }

    node.childCounter = 0;
    node.prunedCounter = 0;

    return node;
  }

  /**
   * The node keeps its own parent and depth; a root from another tree is keyed by its id of -1.
   */
  public void attachAsyncNode(CallTraceNodeImpl node) {
    getOrCreateChildren().put(node.methodId, node);
  }

  //not checked or synced, because this is needed both by newNode and attachAsyncNode
  private LongToObjectMap<CallTraceNodeImpl> getOrCreateChildren() {
    if (children == null) {
      children = new LongToObjectMap<CallTraceNodeImpl>(4);
    }
    return children;
  }

  /**
   * Never creates nodes: it descends only when the depths match and a child for the id already
   * exists, otherwise it returns this node unchanged.
   */
  public CallTraceNodeImpl oldNode(long methodId, int depth) {
    if (depth != this.depth)
      return this;

    CallTraceNodeImpl child = children == null ? null : children.get(methodId);
    if (child == null) {
      return this;
    } else {
      return child;
    }
  }

  /**
   * Zero-duration calls record nothing and pass no counters upward. Example: a child ending with 5
   * adds 5 to its executionTime and to the parent's childTime, and it adds its own childCounter
   * plus 1 (the child itself) to the parent's childCounter.
   */
  public CallTraceNodeImpl end(long methodId, long executionTime) {
    if(executionTime == 0)
      return parent;

    this.executionTime += executionTime;
    if (parent != null) {
      parent.childTime += executionTime;

      //propagate child counters to parents for leaf calculations
      parent.childCounter += childCounter + 1;
      parent.prunedCounter += prunedCounter;
    }

    //keep the child total counters
    childCounterTotal += childCounter;
    prunedCounterTotal += prunedCounter;

    return parent;
  }

  @Override
  public long getExecutionTime() {
    return executionTime;
  }

  @Override
  public long getOwnTime() {
    // Example: 100 executed with 70 spent in children gives 30 of own time.
    return executionTime - childTime;
  }

  private volatile List<UUID> ioQueries;
  private volatile UUID ormQuery;

  /**
   * Keeps every id in arrival order, duplicates included; the list is created on first use.
   */
  public void addIOQuery(UUID id) {
    if (ioQueries == null) {
      ioQueries = new ArrayList<UUID>(1);
    }
    ioQueries.add(id);
  }

  //only the first ORM query is kept
  public void addOrmQuery(UUID ormQueryId) {
    if (this.ormQuery == null) {
      this.ormQuery = ormQueryId;
    }
  }

  @Override
  public UUID getOrmQuery() {
    return ormQuery;
  }

  @Override
  public List<UUID> getIOQueries() {
    // Returns null, not an empty list, when nothing was recorded.
    return ioQueries;
  }

  @Override
  public Collection<CallTraceNodeImpl> children() {
    if (children == null) {
      return Collections.emptyList();
    }

    return children.values();
  }

  /**
   * Removes all children of this node.
   */
  public void truncate() {
    // Dropping the map detaches every descendant at once; the next newNode starts a fresh map.
    children = null;
  }

  @Override
  public boolean isRoot() {
    // Any parentless node counts, including another tree's root attached through attachAsyncNode.
    return tree.root == this || parent == null;
  }

  @Override
  public MethodInfo methodInfo() {
    // Roots report the tree's RootMethodInfo instead of a registry entry.
    return isRoot() ? MethodInfoRegistry.fromRootMethod(tree.rootMethodInfo()) : methodInfo;
  }

  @Override
  public long methodId() {
    return methodId;
  }

  @Override
  public String toString() {
    return methodInfo != null ? methodInfo.toString() : "ROOT: " + tree.rootMethodInfo;
  }

  @Override
  public JspStackInfo getJspInfo() {
    // Null unless the method info is JSP method info.
    return methodInfo instanceof JspMethodInfo ? ((JspMethodInfo)methodInfo).getJspStackInfo() : null;
  }
}
