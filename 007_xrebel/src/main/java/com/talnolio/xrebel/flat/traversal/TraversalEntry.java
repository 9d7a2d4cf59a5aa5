/*
 * Holds one object of a flat graph for a traversal: its flat id, its outgoing reference ids with
 * matching edge names, and its depth. Entries sort by depth, then id, while equality and hash use
 * only the id, so two entries for the same object at different depths are equal.
 */
package com.talnolio.xrebel.flat.traversal;

import com.talnolio.xrebel.objgraph.flat.FlatGraph;
import com.talnolio.xrebel.objgraph.flat.FlatLookup;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;

public class TraversalEntry implements Comparable {
  /** Flat id of item. */
  public final int index;
  public final String[] fieldNames;
  public final int[] referenceIds;
  public final int depth;

  /**
   * Picks where the edges come from by the repr's kind, and the first match wins: map entries go
   * through FlatLookup, collections use the int array and have no names, maps use child refs and
   * strings, and other objects use the graph's edge tables.
   */
  public TraversalEntry(FlatGraph graph, int index, int depth) {
    this.index = index;
    FlatObjectRepr repr = graph.getRepr(index);
    if (repr.isMapEntry()) {
      fieldNames = FlatLookup.getEdgeNames(repr, graph, index);
      referenceIds = FlatLookup.getEdgeIndexPair(repr, graph, index);
    } else if (repr.isCollection()) {
      referenceIds = repr.getIntArray();
      fieldNames = null;
    } else if (repr.isMap()) {
      referenceIds = repr.getChildRefs();
      fieldNames = repr.getStrings();
    } else {
      referenceIds = graph.getEdges(index);
      fieldNames = graph.edgeNames[index];
    }
    this. depth = depth;
  }

  @Override public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + index;
    return result;
  }

  @Override public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    TraversalEntry other = (TraversalEntry) obj;
    if (index != other.index) return false;
    return true;
  }

  @Override public String toString() {
    return "[" + index + "]";
  }

  /**
   * Shallower entries come first, and at equal depth the lower id does, so depth 1 id 9 precedes
   * depth 2 id 0.
   */
  public int compareOrder(TraversalEntry other) {
    if (depth == other.depth) {
      return index - other.index;
    } else {
      return depth - other.depth;
    }
  }

  public int compareTo(Object o) {
    return compareOrder((TraversalEntry) o);
  }
}
