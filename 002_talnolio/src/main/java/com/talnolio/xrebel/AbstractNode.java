/*
 * Derives node depth and parent from the subclass's getParentNode link.
 */
package com.talnolio.xrebel;

public abstract class AbstractNode implements Node {
  public abstract AbstractNode getParentNode();

  /**
   * Counts this node and each ancestor, so a root whose parent is null has depth 1 and its child
   * has depth 2.
   */
  public int getDepth() {
    int depth = 0;
    Node cur = this;
    while (null != cur) {
      depth++;
      cur = cur.getParent();
    }
    return depth;
  }

  public Node getParent() {
    return getParentNode();
  }
}
