package com.talnolio.xrebel.og.flat.traversal;

import com.talnolio.xrebel.objectgraph.flat.FlatGraph;

import java.util.ArrayDeque;

/**
 * Walks a flat graph breadth-first from the root along the edges that first reached each object,
 * so every object is met once.
 */
public class FlatGraphTraverser {

  public void traverse(FlatGraph graph, FlatGraphVisitor visitor) {
    ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
    queue.add(0);
    while (!queue.isEmpty()) {
      FlatGraphNode node = new FlatGraphNode(graph, queue.poll());
      // A false result skips this object's fields and everything first reached through them.
      if (!visitor.visitNode(node)) continue;
      for (int i = 0; i < node.references.length; i++) {
        // visitField is asked about every edge, including the -1 ones, before an edge is followed.
        if (visitor.visitField(node, i) && node.references[i] > -1) {
          queue.add(node.references[i]);
        }
      }
    }
  }
}
