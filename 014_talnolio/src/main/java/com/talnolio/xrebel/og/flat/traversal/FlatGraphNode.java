package com.talnolio.xrebel.og.flat.traversal;

import com.talnolio.xrebel.objectgraph.flat.FlatGraph;
import com.talnolio.xrebel.objectgraph.flat.ReprTags;

/**
 * An object met by FlatGraphTraverser; references[i] is the object first reached through its edge
 * i, or -1.
 */
public final class FlatGraphNode {
  public final int index;
  public final int[] references;

  FlatGraphNode(FlatGraph graph, int index) {
    this.index = index;
    this.references = new int[graph.getEdgeCount(index)];
    for (int i = 0; i < references.length; i++) {
      int slot = graph.getEdge(index, i);
      // Links, primitives and null all become -1, so each object is queued only through the edge
      // that first reached it.
      references[i] = ReprTags.isHeapRef(slot) ? slot : -1;
    }
  }
}
