/*
 * Represents one frame in the call tree IoStackConverter builds, with the query ids attached to
 * that frame and its child frames. Children are stored in a map from each node to itself, so
 * getOrAddChild can find an equal node and return the stored instance; equality and hashing use
 * only the frame's class and method.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.StackTraceElem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TraceTreeNode {

  /**
   * Created on the first addQueryId with capacity 2; duplicates are accepted, so callers check
   * hasQueryId where they need uniqueness.
   */
  List<UUID>                      queryIds;
  Map<TraceTreeNode, TraceTreeNode> children;
  @Nullable
  final StackTraceElem            stackElement;

  public TraceTreeNode(StackTraceElem stackElement) {
    this.stackElement = stackElement;
  }

  public void addQueryId(UUID queryId) {
    if (this.queryIds == null) {
      this.queryIds = new ArrayList<>(2);
    }
    this.queryIds.add(queryId);
  }

  public boolean hasQueryId(UUID queryId) {
    return this.queryIds != null && this.queryIds.contains(queryId);
  }

  public TraceTreeNode getOrAddChild(StackTraceElem stackElem) {
    // A probe node is built on every call and is kept only when no equal child exists yet.
    final TraceTreeNode newNode = new TraceTreeNode(stackElem);
    if (this.children == null) {
      this.children = new HashMap<>();
      this.children.put(newNode, newNode);
      return newNode;
    } else {
      final TraceTreeNode existingNode = this.children.get(newNode);
      if (existingNode == null) {
        this.children.put(newNode, newNode);
        return newNode;
      } else {
        return existingNode;
      }
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // For a node without a stack element both terms are 0, so the hash is 31 * 31 = 961.
    result = prime * result + ((this.stackElement == null) ? 0 : this.stackElement.clazz.hashCode());
    result = prime * result + ((this.stackElement == null) ? 0 : this.stackElement.method.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    final TraceTreeNode other = (TraceTreeNode) obj;
    // A node without a stack element, such as the tree root, equals only itself through the
    // identity check above.
    if (this.stackElement == null || other.stackElement == null) return false;
    // Line number and source file are ignored, so calls from different lines of one method merge
    // into a single child.
    if (!this.stackElement.clazz.equals(other.stackElement.clazz)) return false;
    if (!this.stackElement.method.equals(other.stackElement.method)) return false;
    
    return true;
  }

  @Override
  public String toString() {
    return "TreeNode [stackElement=" + this.stackElement + "]";
  }
}
