/*
 * Walks a flat object graph. For each child whose object the session owner owns, it sets flag
 * 0x100 on that child's representation and stores the representation back. It then removes the
 * child's size from the child and from every ancestor.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.og.flat.FlatGraph;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.traversal.FilteringWalker;
import com.talnolio.xrebel.og.flat.traversal.FlatGraphVisitor;
import com.talnolio.xrebel.og.flat.traversal.Node;

public class RetainedSizeAdjuster {

  private final FlatGraph graph;
  private final SessionOwner owner;

  public RetainedSizeAdjuster(FlatGraph g, SessionOwner owner) {
    graph = g;
    this.owner = owner;
  }

  public void adjust() {
    new FilteringWalker().walk(graph, new FlatGraphVisitor() {
      @Override
      public boolean visitNode(Node n) {
        // Every node reached is accepted; all filtering happens per child.
        return true;
      }

      @Override
      public boolean visitChild(Node n, int childIdx) {
        int childId = n.children[childIdx];
        // A negative id means the slot has no child.
        if (childId > -1) {
          FlatObjectRepr childRepr;
          if (owner.owns((childRepr = graph.getRepr(childId)).id())) {
            childRepr.flags |= 0x100;
            // set end of subtree flag
            graph.setRepr(childId, childRepr);
            subtractSize(childId);
            // false is returned only for owned children, whose size has already been removed up
            // the parent chain.
            return false;
          }
        }
        return true;
      }
    });
  }

  // subtracts the node's size from itself and every ancestor
  private void subtractSize(int nodeId) {
    // The size is read once before the loop, so the node drops to 0 and each ancestor loses the
    // same amount. For example, sizes 40, 100 and 250 for the node, its parent and the root become
    // 0, 60 and 210; the loop stops when getParent returns a negative id.
    long size = graph.getSize(nodeId);
    while (nodeId > -1) {
      graph.setSize(nodeId, graph.getSize(nodeId) - size);
      nodeId = graph.getParent(nodeId);
    }
  }
}
