/*
 * Merges the raw call stacks of IO queries into one tree. Frames are keyed by address, so queries
 * that share a call path share the same nodes. Each query's id is attached to the node of its last
 * frame. Nodes start hidden and become visible when they are the root, hold a query, or take part
 * in a branch. The first builder that has a stack supplies the root, and at the end each node's
 * children are copied into its StackNode.traces list.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.collections.LongToObjectMap;
import com.talnolio.xrebel.sdk.MethodOfInterestType;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.StackInfoAt;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.util.PrimitiveLongIterator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds a call tree from the raw stacks of IO queries.
 */
public class StackTreeBuilder {

  public StackNode buildTree(Collection<IOQuery> ioQueries) {
    TreeNode root = null;
    for (IOQuery q : ioQueries) {
      StackTraceBuilder builder = q.stackBuilder;
      PrimitiveLongIterator stack = builder.getRawStack();
      // Queries without a raw stack add nothing; if none has one, including an empty collection,
      // the method returns null.
      if (stack == null) {
        continue;
      }
      if (root == null) {
        root = rootFor(builder);
      }
      TreeNode cur = root;
      boolean isContainsQuery = false;
      while (stack.hasNext()) {
        long pointer = stack.next();
        // -1 is the address used for the root node, so such entries are not added as children.
        if (pointer == -1) {
          continue;
        }
        cur = childFor(pointer, builder, cur);
        // Once one frame has matched, matches is no longer called, so ormQuery is set only on the
        // first matching frame along the path.
        if (!isContainsQuery) {
          isContainsQuery = matches(q.stackInfo, cur.stackNode);
        }
      }

      if (cur.stackNode.ioQueries == null) {
        cur.stackNode.ioQueries = new ArrayList<>(1);
      }
      // When two queries end on the same frame, that node collects both ids.
      cur.stackNode.ioQueries.add(q.queryId);
      cur.stackNode.changeType(MethodOfInterestType.IO_QUERY);
      cur.stackNode.hidden = false;
    }

    if (root == null) {
      return null;
    }

    attachTraces(root);
    return root.stackNode;
  }

  private boolean matches(StackInfoAt l, StackNode n) {
    if (l == null || !l.className.equals(n.getFQNClassName()) || !l.methodName.equals(n.methodName)) {
      return false;
    }
    n.ormQuery = l.info.ormId;
    return true;
  }

  // Links children as traces; nodes with more than one child become visible.
  private void attachTraces(TreeNode l) {
    for (TreeNode c : l.childrenByAddress.values()) {
      if (l.childrenByAddress.size() > 1) {
        l.stackNode.hidden = false;
        c.stackNode.hidden = false;
      }
      if (l.stackNode.traces == null) {
        l.stackNode.traces = new ArrayList<StackNode>();
      }
      l.stackNode.traces.add(c.stackNode);
      attachTraces(c);
    }
  }

  private TreeNode childFor(long pointer, StackTraceBuilder builder, TreeNode parent) {
    TreeNode child = parent.childrenByAddress.get(pointer);
    if (child == null) {
      MethodInfo mi = builder.getMethodInfo(pointer);
      child = new TreeNode(createNode(mi, pointer));
      parent.childrenByAddress.put(pointer, child);
    }
    return child;
  }

  private TreeNode rootFor(StackTraceBuilder builder) {
    // The root's method information comes from the builder at address -1, the same address the
    // stack loop skips.
    MethodInfo mi = builder.getMethodInfo(-1);
    StackNode sn = createNode(mi, -1);
    sn.changeType(MethodOfInterestType.ROOT);
    sn.hidden = false;
    return new TreeNode(sn);
  }

  @SuppressWarnings("deprecation")
  private StackNode createNode(MethodInfo mi, long pointer) {
    // Every node starts hidden with type NONE; buildTree and attachTraces switch on visibility
    // where needed.
    return new StackNode(pointer, mi.packageName, mi.className, mi.methodName, mi.sourceFile, 0, 0, true, null, null, MethodOfInterestType.NONE, null, true);
  }

  private static class TreeNode {

    final StackNode stackNode;
    final LongToObjectMap<TreeNode> childrenByAddress = new LongToObjectMap<TreeNode>(2);

    TreeNode(StackNode sn) {
      this.stackNode = sn;
    }
  }
}
