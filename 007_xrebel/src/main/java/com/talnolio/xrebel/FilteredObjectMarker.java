package com.talnolio.xrebel;

import com.talnolio.xrebel.objgraph.flat.FlatGraph;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.flat.traversal.GraphTraversal;
import com.talnolio.xrebel.flat.traversal.TraversalEntry;
import com.talnolio.xrebel.flat.traversal.TraversalVisitor;

/**
 * Nodes rejected by the filter are flagged as out of scope, their references are not
 * followed, and their size is subtracted from all their ancestors.
 */
public class FilteredObjectMarker {

    private final FlatGraph graph;
    private final GraphObjectFilter filter;

    /**
     * @param graph the graph to be examined.
     * @param filter the filter deciding which nodes are out of scope.
     */
    public FilteredObjectMarker(FlatGraph graph, GraphObjectFilter filter) {
        this.graph = graph;
        this.filter = filter;
    }

    /**
     * Marks filtered nodes in the graph passed into the constructor.
     */
    public void markFilteredObjects() {
      // Filtering happens on references, so a root node is never checked against the filter.
      new GraphTraversal().traverse(graph, new TraversalVisitor() {

        @Override
        public boolean visitNode(TraversalEntry data) {
          return true;
        }

        @Override
        public boolean visitReference(TraversalEntry data, int refPosition) {
          int refId = data.referenceIds[refPosition];
          if (refId > -1) {
            FlatObjectRepr referenceRepr = graph.getRepr(refId);
            if (filter.isFilteredClassName(referenceRepr.getClassName())) {
              // This is a filtered node, flag it as out of scope
              referenceRepr.flags |= 0x100;
              graph.setRepr(refId, referenceRepr);

              // Subtract this value from its ancestors
              subtractSizeFromAncestors(refId);
              // Returning false stops descent, so the children of a filtered node are neither
              // sized nor flagged.
              return false; // Don't follow any of its references!
            }
          }
          return true;
        }
      });
    }

    /**
     * Subtracts from the node itself and from every parent up to id -1. Example: a node of 40
     * under parents of 100 and 300 leaves them at 0, 60 and 260.
     */
    private void subtractSizeFromAncestors(int nodeId) {
        long size = graph.getSize(nodeId);
        int ancestorId = nodeId;
        while (ancestorId > -1) {

            graph.setSize(ancestorId, graph.getSize(ancestorId) - size);
            // Move to next ancestor!
            ancestorId = graph.getParent(ancestorId);
        }
    }

}
