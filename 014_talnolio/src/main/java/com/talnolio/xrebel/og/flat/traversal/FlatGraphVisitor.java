package com.talnolio.xrebel.og.flat.traversal;

/**
 * Told of every object and edge FlatGraphTraverser meets; false stops the walk below it.
 */
public interface FlatGraphVisitor {
  /**
   * Return false to skip everything reachable through this node.
   */
  boolean visitNode(FlatGraphNode node);

  /**
   * Told of each field edge of parent; false skips what lies below that field.
   */
  boolean visitField(FlatGraphNode parent, int fieldIndex);
}
