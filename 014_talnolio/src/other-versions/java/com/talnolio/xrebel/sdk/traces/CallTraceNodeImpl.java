/*
 * Represents one node of a call tree: each node keeps its children in a map from method id to
 * node, so repeated calls of the same method from the same parent merge into one node whose times
 * add up. The owning CallTraceTreeImpl drives it. It calls oldNode when a method starts, newNode
 * to build nodes lazily, and end when a method finishes. end adds the time to this node and to the
 * parent's child time, then hands back the parent as the new current node, so own time is total
 * time less child time.
 */
package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.collections.LongToObjectMap;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;
import com.talnolio.xrebel.sdk.protocol.internal.CallTraceNode;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.traces.c;
import com.talnolio.xrebel.traces.d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CallTraceNodeImpl implements CallTraceNode {

  public final long methodId;
  private final MethodInfo methodInfo;
  private final transient CallTraceTreeImpl tree;
  private final CallTraceNodeImpl parent;

  private volatile LongToObjectMap<CallTraceNodeImpl> children;
  private volatile List<UUID> ioQueryIdList;

  private volatile long executionTime = 0;
  private volatile long childTime = 0;
  final int depth;

  /**
   * methodInfo is resolved once here from the method id; the root is built with id -1, and its
   * methodInfo() answer comes from the tree instead.
   */
  CallTraceNodeImpl(CallTraceNodeImpl parent, CallTraceTreeImpl tree, long methodId, int depth) {
    this.depth = depth;
    this.parent = parent;
    this.methodId = methodId;
    this.tree = tree;
    this.methodInfo = d.a().a(methodId);
  }

  /**
   * Reuses the child stored under newMethodId if the map yields one, otherwise creates it with
   * this node as parent and stackDepth as its depth, so building the same path twice yields the
   * same nodes.
   */
  CallTraceNodeImpl newNode(long newMethodId, int stackDepth) {
    CallTraceNodeImpl ret = getOrCreateChildren().a_3(newMethodId);
    if (ret == null) {
      ret = new CallTraceNodeImpl(this, tree, newMethodId, stackDepth);
      children.a(newMethodId, ret);
    }
    return ret;
  }

  private LongToObjectMap<CallTraceNodeImpl> getOrCreateChildren() {
    if (children == null) {
      children = new LongToObjectMap<>(4);
    }
    return children;
  }

  /**
   * Only moves down when this node sits exactly at stackDepth and already has a child for the id;
   * in every other case it stays on this node, which keeps unmatched calls out of the tree until
   * they end.
   */
  CallTraceNodeImpl oldNode(long existingMethodId, int stackDepth) {
    if (stackDepth != depth) {
      return this;
    }
    CallTraceNodeImpl ret = children == null ? null : children.a_3(existingMethodId);
    return ret == null ? this : ret;
  }

  /**
   * A zero duration adds nothing but still returns the parent, so the caller's current pointer
   * moves up either way. Example: a child ends with 30 under a parent that later ends with 100, so
   * the parent's own time is 100 - 30 = 70.
   */
  public CallTraceNodeImpl end(long executionTime) {
    if (executionTime == 0) {
      return parent;
    }
    this.executionTime += executionTime;
    if (parent != null) {
      parent.childTime += executionTime;
    }
    return parent;
  }

  @Override
  public long getExecutionTime() {
    return executionTime;
  }

  @Override
  public long getOwnTime() {
    return executionTime - childTime;
  }


  public void addIOQueryId(UUID ioQueryId) {
    if (ioQueryIdList == null) {
      this.ioQueryIdList = new ArrayList<>(1);
    }
    ioQueryIdList.add(ioQueryId);
  }

  /**
   * Null until the first addIOQueryId call.
   */
  @Override
  public List<UUID> getIOQueryIdList() {
    return ioQueryIdList;
  }

  @Override
  public Collection<CallTraceNodeImpl> children() {
    if (children == null) {
      return Collections.emptyList();
    }
    return children.a_4();
  }

  /**
   * Drops the whole subtree below this node; its own times are kept.
   */
  public void truncate() {
    this.children = null;
  }

  /**
   * True for the tree's root and for any node without a parent.
   */
  @Override
  public boolean isRoot() {
    return tree.root == this || parent == null;
  }

  @Override
  public MethodInfo methodInfo() {
    if (isRoot()) {
      return d.a(tree.rootMethodInfo);
    }
    return methodInfo;
  }

  @Override
  public long methodId() {
    return methodId;
  }

  @Override
  public String toString() {
    return methodInfo != null ? methodInfo.toString() : "ROOT: " + tree.rootMethodInfo;
  }

  /**
   * Non-null only when methodInfo is an instance of c.
   */
  @Override
  public JspStackInfo getJspInfo() {
    return methodInfo instanceof c ? ((c) methodInfo).a() : null;
  }

}
