/*
 * Names one outgoing reference: the child slot at index of node, printed with that slot's label.
 */
package com.talnolio.xrebel.og.flat.traversal;

public class Edge {

  public final Node node;
  public final int index;

  public Edge(Node node, int index) {
    this.node = node;
    this.index = index;
  }

  @Override
  public String toString() {
    return node.toString() + " -> " + node.labels[index];
  }

}
