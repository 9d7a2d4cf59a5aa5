package com.talnolio.xrebel;

import com.talnolio.xrebel.objectgraph.flat.FlatGraph;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.traversal.FlatGraphNode;
import com.talnolio.xrebel.og.flat.traversal.FlatGraphTraverser;
import com.talnolio.xrebel.og.flat.traversal.FlatGraphVisitor;

/**
 * Used to prune blacklisted session objects from a flat graph.
 */
public class FlatGraphSessionFilter {

    /**
     * Walks the graph and flags every blacklisted object reached through a field. Traversal does
     * not continue below a flagged object.
     */
    public static void markBlacklistedSessions(final FlatGraph graph, final SessionBlacklist blacklist) {
        new FlatGraphTraverser().traverse(graph, new FlatGraphVisitor() {
            @Override
            public boolean visitNode(FlatGraphNode fieldNode) {
                return true;
            }

            @Override
            public boolean visitField(FlatGraphNode parent, int fieldIndex) {
                int childIndex = parent.references[fieldIndex];
                // A negative child index means the field holds no object reference.
                if (childIndex > -1) {
                    FlatObjectRepr objectRepr = graph.getObject(childIndex);
                    if (blacklist.isBlacklisted(objectRepr.getClassName())) {
                        // mark the object as blacklisted
                        objectRepr.flags |= 0x100;
                        // Stores the modified representation back into the graph.
                        graph.setObject(childIndex, objectRepr);
                        rebaseSizes(graph, childIndex);
                        // false stops the traversal from descending into the blacklisted object.
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Subtracts the flagged node's size from the node and each ancestor, up to the root
     * (parent -1). E.g. a node at 50 under a parent at 120 gives node 0 and parent 70.
     */
    private static void rebaseSizes(final FlatGraph graph, int index) {
        // Read once before the loop. The node's own entry becomes 0 on the first pass.
        long size = graph.getSize(index);
        while (index > -1) {
            long originalSize = graph.getSize(index);
            graph.setSize(index, originalSize - size);
            index = graph.getParentIndex(index);
        }
    }

}
