/*
 * Merges a received StackNodeData tree into a live StackNode tree in place. Children are matched
 * level by level on package, class, method and asyncStart. A matched node gains the incoming IO
 * query ids and a missing ORM query, and the merge descends into it. An unmatched subtree is
 * deep-copied into new StackNode objects and appended.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StackNodeMerger {
  /**
   * Only the children of traceData are merged, below parentTree; the data root itself is neither
   * compared nor copied.
   */
  public void mergeTraces(StackNode parentTree, StackNodeData traceData) {
    if (traceData.traces == null) {
      return;
    }
    for (StackNodeData trace : traceData.traces) {
      mergeNode(parentTree, trace);
    }
  }

  /**
   * Returns the first child that matches, so among duplicate siblings only the first ever receives
   * merged data.
   */
  private StackNode findMatchingNode(StackNode parentTree, StackNodeData traceData) {
    if (parentTree.traces == null) {
      return null;
    }
    for (StackNode compareTo : parentTree.traces) {
      if (matchesNode(compareTo, traceData)) {
        return compareTo;
      }
    }
    return null;
  }

  /**
   * Objects.equals treats two nulls as equal, so nodes that both lack a field still match.
   */
  private boolean matchesNode(StackNode node, StackNodeData traceData) {
    return java.util.Objects.equals(node.packageName, traceData.packageName)
        && java.util.Objects.equals(node.className, traceData.className)
        && java.util.Objects.equals(node.methodName, traceData.methodName)
        && java.util.Objects.equals(node.asyncStart, traceData.asyncStart);
  }

  /**
   * Example: parentTree children [A.m] and incoming [A.m with query q1, B.n] give A.m with q1
   * appended and B.n added as a new child; the times of A.m are left as they were.
   */
  private void mergeNode(StackNode parentTree, StackNodeData traceData) {
    StackNode matching = findMatchingNode(parentTree, traceData);

    if (matching != null) {
      mergeInto(traceData, matching);
      if (traceData.traces != null) {
        for (StackNodeData trace : traceData.traces) {
          mergeNode(matching, trace);
        }
      }
    } else {
      getOrCreateTraces(parentTree).add(createNode(traceData));
    }
  }

  private StackNode createNode(StackNodeData traceData) {
    // Copied nodes get methodId -1 and a null type, while all other fields come from the data.
    StackNode stackNode = new StackNode(
        -1,
        traceData.packageName,
        traceData.className,
        traceData.methodName,
        traceData.sourceFileName,
        traceData.cumulativeTime,
        traceData.ownTime,
        traceData.hidden,
        parseIoQueryIds(traceData.ioQueries),
        traceData.ormQuery,
        null,
        traceData.jsp,
        traceData.async
    );
    // asyncStart is set after construction because the constructor takes no such argument; later
    // merges match on it.
    stackNode.asyncStart = traceData.asyncStart;

    if (traceData.traces != null) {
      stackNode.traces = new ArrayList<StackNode>(traceData.traces.size());
      for (StackNodeData data : traceData.traces) {
        stackNode.traces.add(createNode(data));
      }
    }

    return stackNode;
  }

  /**
   * Null stays null; each string must be UUID text, or UUID.fromString throws
   * IllegalArgumentException and the merge stops partway.
   */
  private List<UUID> parseIoQueryIds(List<String> ioQueries) {
    if (ioQueries == null) {
      return null;
    }
    List<UUID> ioQueriesIDs = new ArrayList<UUID>(ioQueries.size());
    for (String ioQuery : ioQueries) {
      ioQueriesIDs.add(UUID.fromString(ioQuery));
    }
    return ioQueriesIDs;
  }

  /**
   * IO query ids are appended without removing duplicates, and an existing ORM query is never
   * overwritten.
   */
  private void mergeInto(StackNodeData source, StackNode target) {
    if (source.ioQueries != null) {
      if (target.ioQueries == null) {
        target.ioQueries = new ArrayList<UUID>(1);
      }
      target.ioQueries.addAll(parseIoQueryIds(source.ioQueries));
    }
    if (source.ormQuery != null && target.ormQuery == null) {
      target.ormQuery = source.ormQuery;
    }
  }

  private List<StackNode> getOrCreateTraces(StackNode node) {
    if (node.traces == null) {
      node.traces = new ArrayList<StackNode>();
    }
    return node.traces;
  }
}
