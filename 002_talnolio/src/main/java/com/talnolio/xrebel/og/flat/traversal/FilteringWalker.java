/*
 * Walks a FlatGraph breadth-first from index 0, one generation per depth, and lets the visitor
 * prune. A node the visitor rejects contributes no children. Each child of an accepted node is
 * queued only if acceptEdge approves that edge, and negative indices are skipped.
 */
package com.talnolio.xrebel.og.flat.traversal;

import com.talnolio.xrebel.og.flat.FlatGraph;
import com.talnolio.xrebel.og.flat.TraversalCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilteringWalker {

  private static final List<int[]> ROOT_INDICES = Collections.singletonList(new int[] { 0 });

  private TraversalCache cache = new TraversalCache();

  public void walk(FlatGraph graph, FlatGraphVisitor visitor) {
    List<int[]> indices = ROOT_INDICES;

    int depth = 0;
    while (!indices.isEmpty()) {
      List<int[]> lastGeneration = indices;
      // A fresh list per generation, so the shared ROOT_INDICES list is only ever read.
      indices = new ArrayList<int[]>(8);
      for (int[] ii : lastGeneration) {
        for (int i : ii) {
          if (i > -1) {
            cache.load(graph, i);

            Node node = new Node(graph, i, depth);
            if (!visitor.accept(node)) {
              continue;
            }

            if (node.children != null) {
              int[] accepted = new int[node.children.length];
              int j = 0;
              for (int k = 0; k < node.children.length; k++) {
                if (visitor.acceptEdge(node, k)) {
                  accepted[j++] = node.children[k];
                }
              }

              // Trims accepted to the j approved children: for 3 children with the middle one
              // rejected, bb holds the first and the third.
              int[] bb = new int[j];
              System.arraycopy(accepted, 0, bb, 0, j);
              indices.add(bb);
            }
          }
        }
      }
      depth++;
    }
  }

}
