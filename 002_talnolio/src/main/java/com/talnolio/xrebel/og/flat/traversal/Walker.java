/*
 * Walks a FlatGraph breadth-first from index 0 without pruning. Each live index is loaded into the
 * cache and turned into a Node at its generation's depth. The node is then reported to the
 * visitor, followed by each of its edges in order.
 */
package com.talnolio.xrebel.og.flat.traversal;

import com.talnolio.xrebel.og.flat.FlatEdges;
import com.talnolio.xrebel.og.flat.FlatGraph;
import com.talnolio.xrebel.og.flat.TraversalCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Walker {

  private static final List<int[]> ROOTS = Collections.singletonList(new int[] { 0 });

  private TraversalCache cache = new TraversalCache();

  public void walk(FlatGraph graph, TraversalVisitor visitor) {
    List<int[]> indices = ROOTS;

    int depth = 0;
    while (!indices.isEmpty()) {
      List<int[]> lastGeneration = indices;
      indices = new ArrayList<int[]>(8);
      for (int[] ii : lastGeneration) {
        for (int i : ii) {
          if (FlatEdges.isLive(i)) {
            cache.load(graph, i);

            Node node = new Node(graph, i, depth);
            visitor.visitNode(node);
            if (node.children != null) {
              for (int childIndex = 0; childIndex < node.children.length; childIndex++) {
                visitor.visitEdge(node, childIndex);
              }
              // The node's own children array becomes a next-generation entry, including indices
              // that are not live; those are skipped when they are reached.
              indices.add(node.children);
            }
          }
        }
      }
      depth++;
    }
  }

}
