/*
 * A node in a tree of stack frames where each path from the root is a call chain, and frames that
 * share class and method name collapse into one node. Children are kept in a map from each node to
 * itself, so getOrAddChild can find the stored instance using a new, equal probe node and reuse
 * it. The root holds a null element.
 */
package com.talnolio.xrebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StackTreeNode {

  final StackTraceElement stackElement;

  List<UUID> queryIds;
  UUID ormId;

  Map<StackTreeNode, StackTreeNode> children; // nulls are not allowed
  public StackTreeNode(StackTraceElement stackElement) {
    this.stackElement = stackElement;
  }

  public void addQueryId(UUID qId) {
    if (queryIds == null) {
      queryIds = new ArrayList<UUID>(2);
    }
    queryIds.add(qId);
  }

  public StackTreeNode getOrAddChild(StackTraceElement ste) {
    StackTreeNode newNode = new StackTreeNode(ste);
    if (children == null) {
      children = new HashMap<StackTreeNode, StackTreeNode>();
      children.put(newNode, newNode);
      return newNode;
    }
    StackTreeNode existingNode = children.get(newNode);
    if (existingNode == null) {
      children.put(newNode, newNode);
      return newNode;
    }
    return existingNode;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((stackElement == null) ? 0 : stackElement.getClassName().hashCode());
    result = prime * result + ((stackElement == null) ? 0 : stackElement.getMethodName().hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    StackTreeNode other = (StackTreeNode) obj;

    return stackElement.getClassName().equals(other.stackElement.getClassName()) &&
           stackElement.getMethodName().equals(other.stackElement.getMethodName());
  }

  @Override
  public String toString() {
    return "TreeNode [stackElement=" + stackElement + "]";
  }
}
