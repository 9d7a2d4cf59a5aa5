/*
 * Walks a flat object graph and flags each referenced object whose class name the filter accepts.
 * It then rebases the time values along that object's parent chain and stops the walk from
 * descending below it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.FlatObjectGraph;
import com.talnolio.xrebel.og.flat.traversal.GraphTraversal;
import com.talnolio.xrebel.og.flat.traversal.TraversalNode;
import com.talnolio.xrebel.og.flat.traversal.TraversalVisitor;

public class ObjectMarker {

    public static void markMatching(final FlatObjectGraph graph, final ObjectFilter filter) {

        new GraphTraversal().traverse(graph, new TraversalVisitor() {
            @Override
            public boolean visitNode(TraversalNode tn) {
                return true;
            }

            @Override
            public boolean visitReference(TraversalNode tn, int refNum) {
                int oId = tn.references[refNum];
                // A reference below 0 has no target and is skipped.
                if (oId > -1) {
                    FlatObjectRepr repr = graph.getObject(oId);
                    if (filter.matches(repr.getClassName())) {
                        // OR-ing keeps the other flag bits, and the record is written back so the
                        // graph holds the flagged version.
                        repr.flags |= 0x100;
                        graph.setObject(oId, repr);

                        //redo time chain
                        normalizeChain(graph, oId);

                        //being marked is the point where entire subtree is omited
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private static void normalizeChain(FlatObjectGraph graph, int oId) {
        // The marked object's own time is read once up front, since the first pass sets it to 0;
        // times 50, 80 and 120 from the object up to the root become 0, 30 and 70.
        long oldTime = graph.getTime(oId);
        for (int i = oId; i > -1; i = graph.getParent(i)) {
            graph.setTime(i, graph.getTime(i) - oldTime);
        }
    }
}
