/*
 * A node in a prefix tree of stack frames, where two nodes are equal when their frames name the
 * same class and method, ignoring file and line. getOrAddChild uses that equality to reuse an
 * existing child for a repeated frame. Each node gathers the query ids and ORM id attached to it.
 */
package com.talnolio.xrebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TraceTreeNode {
    final StackTraceElement element;

    List<UUID> queryIds;

    UUID ormId;

    /**
     * Maps each child to itself, so a lookup with a fresh probe node returns the stored instance
     * and its gathered data; null until the first child is added.
     */
    Map<TraceTreeNode, TraceTreeNode> children;

    public TraceTreeNode(StackTraceElement element) {
        super();
        this.element = element;
    }

    public void addQueryId(UUID queryId) {
        // The list stays null until a query lands on this node.
        if (this.queryIds == null) {
            this.queryIds = new ArrayList<UUID>(2);
        }
        this.queryIds.add(queryId);
    }

    public TraceTreeNode getOrAddChild(StackTraceElement elem) {
        // The probe becomes the child only when no equal child exists; otherwise it is discarded
        // and the existing child is returned.
        TraceTreeNode key = new TraceTreeNode(elem);
        if (this.children == null) {
            this.children = new HashMap<TraceTreeNode, TraceTreeNode>();
            this.children.put(key, key);
            return key;
        } else {
            TraceTreeNode child = this.children.get(key);
            if (child == null) {
                this.children.put(key, key);
            } else {
                key = child;
            }
            return key;
        }
    }

    @Override
    public int hashCode() {
        // A null element, as on the root, hashes to 961 (31 * 31); otherwise the class and method
        // name hashes are combined, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((this.element == null) ? 0 : this.element.getClassName().hashCode());
        result = prime * result
                + ((this.element == null) ? 0 : this.element.getMethodName().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        TraceTreeNode other = (TraceTreeNode) obj;

        return this.element.getClassName().equals(
                other.element.getClassName())
                && this.element.getMethodName().equals(
                        other.element.getMethodName());
    }

    @Override
    public String toString() {
        return "TreeNode [stackElement=" + this.element + "]";
    }
}
