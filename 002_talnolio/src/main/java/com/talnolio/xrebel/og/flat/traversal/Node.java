/*
 * Captures one graph object as a traversal node: its index, depth, child indices and edge labels.
 * The constructor takes children and labels from one of four sources chosen by the repr. Indirect
 * reprs go through FlatReprs, raw reprs use inline refs and have no labels, structured reprs use
 * their own refs, and all others use the graph's shared arrays.
 */
package com.talnolio.xrebel.og.flat.traversal;

import com.talnolio.xrebel.og.flat.FlatGraph;
import com.talnolio.xrebel.og.flat.FlatReprs;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;

public class Node implements Comparable {

  public final int id;
  public final int[] children;
  public final String[] labels;
  public final int depth;

  public Node(FlatGraph graph, int index, int depth) {
    this.id = index;

    FlatObjectRepr repr = graph.reprAt(index);
    if (repr.isIndirect()) {
      labels = FlatReprs.labels(repr, graph, index);
      children = FlatReprs.children(repr, graph, index);
    } else {
      if (repr.isRaw()) {
        children = repr.inlineRefs();
        labels = null;
      } else {
        if (repr.isStructured()) {
          children = repr.refs();
          labels = repr.refLabels();
        } else {
          children = graph.childrenOf(index);
          labels = graph.labels[index];
        }
      }
    }

    this.depth = depth;
  }

  /**
   * Equality and hash use only id, so nodes for the same index at different depths are equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + id;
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
    Node other = (Node) obj;
    if (id != other.id)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "[" + id + "]";
  }

  /**
   * Orders by depth, then id: a node at depth 1 with id 5 sorts before one at depth 2 with id 0,
   * since 1 - 2 = -1.
   */
  public int compareWith(Node other) {
    if (depth == other.depth) {
      return id - other.id;
    } else {
      return depth - other.depth;
    }
  }

  @Override
  public int compareTo(Object obj) {
    Node other = (Node) obj;
    return compareWith(other);
  }

}
