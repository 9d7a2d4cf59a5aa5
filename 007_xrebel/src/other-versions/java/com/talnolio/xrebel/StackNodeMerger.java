/*
 * Merges an async trace tree received as StackNodeData into an existing StackNode tree, in place.
 * Each child of the async root is looked up among the target's children. A match takes that
 * child's IO query ids and ORM query and is merged recursively, while an unmatched child is
 * converted together with its whole subtree and appended.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StackNodeMerger {
  public void mergeInto(StackNode target, StackNodeData asyncTraceTree) {
    // Only the async root's children are merged, not the root's own data; traces must be non-null
    // here.
    for (StackNodeData trace : asyncTraceTree.traces) {
      mergeNode(target, trace);
    }
  }

  private StackNode findMatchingChild(StackNode parent, StackNodeData childToAdd) {
    if (parent.traces == null) {
      return null;
    }

    // The first matching sibling wins, so later siblings with the same key are never merged into.
    for (StackNode children : parent.traces) {
      if (matchesNode(children, childToAdd)) {
        return children;
      }
    }

    return null;
  }

  /**
   * Nodes match when package, class, method and asyncStart are all equal; times and source file
   * are not compared.
   */
  private boolean matchesNode(StackNode node, StackNodeData nodeData) {
    return ObjectUtil.areEqual(node.packageName, nodeData.packageName) &&
        ObjectUtil.areEqual(node.className, nodeData.className) &&
        ObjectUtil.areEqual(node.methodName, nodeData.methodName) &&
        ObjectUtil.areEqual(node.asyncStart, nodeData.asyncStart)
    ;
  }

  private void mergeNode(StackNode target, StackNodeData data) {
    StackNode matchingChild = findMatchingChild(target, data);

    if (matchingChild != null) {
      mergeData(data, matchingChild);
      if (data.traces != null) {
        for (StackNodeData child : data.traces) {
          mergeNode(matchingChild, child);
        }
      }
    } else {
      childrenOf(target).add(toStackNode(data));
    }
  }

  /**
   * Deep-copies the subtree with methodId -1 and a null type, keeping the received times.
   */
  private StackNode toStackNode(StackNodeData nodeData) {
    StackNode node = new StackNode(
        -1l,
        nodeData.packageName,
        nodeData.className,
        nodeData.methodName,
        nodeData.sourceFileName,
        nodeData.cumulativeTime,
        nodeData.ownTime,
        nodeData.hidden,
        parseIoQueryIds(nodeData.ioQueries),
        nodeData.ormQuery,
        null,
        nodeData.jsp,
        nodeData.async
    );
    node.asyncStart = nodeData.asyncStart;

    if (nodeData.traces != null) {
      node.traces = new ArrayList<StackNode>(nodeData.traces.size());
      for (StackNodeData subNode : nodeData.traces) {
        node.traces.add(toStackNode(subNode));
      }
    }
    return node;
  }

  /**
   * Null stays null; a malformed id makes UUID.fromString throw IllegalArgumentException.
   */
  private List<UUID> parseIoQueryIds(List<String> strings) {
    if (strings == null) {
      return null;
    }
    List<UUID> uuids = new ArrayList<UUID>(strings.size());
    for (String aString : strings) {
      uuids.add(UUID.fromString(aString));
    }
    return uuids;
  }


  /**
   * IO query ids are appended without removing duplicates, an existing ORM query is kept, and the
   * matched node's times are left as they were.
   */
  private void mergeData(final StackNodeData data, final StackNode target) {
    if (data.ioQueries != null) {
      if (target.ioQueries == null) {
        target.ioQueries = new ArrayList<UUID>(1);
      }
      target.ioQueries.addAll(parseIoQueryIds(data.ioQueries));
    }
    if (data.ormQuery != null && target.ormQuery == null) {
      target.ormQuery = data.ormQuery;
    }
  }

  private List<StackNode> childrenOf(final StackNode target) {
    if (target.traces == null) {
      target.traces = new ArrayList<StackNode>();
    }
    return target.traces;
  }
}
