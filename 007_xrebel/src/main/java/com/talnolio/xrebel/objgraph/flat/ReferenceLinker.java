/*
 * Matches the nodes of a new FlatGraph against rows of an earlier FlatObjectStore and records, for
 * each new node, the size change of each of its edges. visit links a node against the row that
 * state.rowIndex maps it to, and retainedDelta fills that mapping for each matched child. A node
 * therefore has its row only after its parent has been linked. Deltas go to state.longRows, where
 * a non-null entry also marks a node as done. Old edges of a container that find no partner are
 * summed and recorded through state.put as removed size.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.collections.IntMultiMap;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReferenceLinker implements RefVisitor {
  private final FlatObjectStore repo;
  /**
   * rowIndex maps a new node to its old row, or -1 when unmatched; longRows holds the per-edge
   * deltas of each linked node.
   */
  public final FlatValueStore state;
  
  public ReferenceLinker(FlatObjectStore repo, FlatValueStore state) {
    this.repo = repo;
    this.state = state;
  }

  @Override
  public void visit(FlatGraph graph, int index) {
    // Each node is linked at most once.
    if (state.longRows[index] != null) {
      return;
    }
    int rowRef = state.rowIndex[index];
    int nodeRef = index;
    int oldNodeRef = rowRef;

    FlatObjectRepr oldNode = this.repo.reprAt(rowRef);
    // A map entry on either side is compared through its value node when that value is an object
    // ref.
    if (oldNode != null && oldNode.isMapEntry()) {
      int ref = FlatLookup.getValueIndexFromNode(oldNode, this.repo, rowRef);
      if (HandleBits.isObjectRef(ref)) {
        oldNodeRef = ref;
      }
    }

    FlatObjectRepr newNode = graph.getRepr(index);
    if (newNode.isMapEntry()) {
      int ref = FlatLookup.getValueIndex(newNode, graph, index);
      if (HandleBits.isObjectRef(ref)) {
        nodeRef = ref;
      }
      // The entry node's own fields are linked against the old row whenever the entry has a value
      // edge at all.
      if (!HandleBits.isNone(ref)) {
        linkFields(graph, index, rowRef);
      }
    }

    // The value nodes' fields are linked only when isSameRepr accepts the pair.
    if (isSameRepr(graph, nodeRef, oldNodeRef)) {
      linkFields(graph, nodeRef, oldNodeRef);
    }
  }

  /**
   * The old side is read from the store as a collection's int array without names, a map's child
   * refs with key strings, or a plain object's edges and field names; a non-object row gives no
   * old edges. The new side is read the same way from the graph, and whether it has names decides
   * between matching by name and matching by position.
   */
  private void linkFields(FlatGraph graph, int index, int newRepr) {
    int[] edges;
    String[] fieldNames;
    FlatObjectRepr oldNode = HandleBits.isObjectRef(newRepr) ? this.repo.getRepr(newRepr) : null;  // "old" repo for diff
    FlatObjectRepr newNode = graph.getRepr(index);
    if (oldNode != null && oldNode.isCollection()) {
      edges = oldNode.getIntArray();
      fieldNames = null;
    } else if (oldNode != null && oldNode.isMap()) {
      edges = oldNode.getChildRefs();
      fieldNames = oldNode.getStrings();
    } else if (HandleBits.isObjectRef(newRepr)) {
      edges = this.repo.getIntArray(newRepr);
      fieldNames = this.repo.strings[newRepr];
    } else {
      edges = null;
      fieldNames = null;
    }

    int[] otherEdges;
    String[] otherFieldNames;
    if (newNode.isCollection()) {
      otherEdges = newNode.getIntArray();
      otherFieldNames = null;
    } else if (newNode.isMap()) {
      otherEdges = newNode.getChildRefs();
      otherFieldNames = newNode.getStrings();
    } else {
      otherEdges = graph.getEdges(index);
      otherFieldNames = graph.edgeNames[index];
    }

    if (otherEdges != null) {
      state.longRows[index] = linkRefs(newRepr, edges, fieldNames, graph, index, otherEdges, otherFieldNames);
    }
  }

  /**
   * Returns one delta per new edge, in new-edge order; a new edge with no match gets its full size
   * as its delta.
   */
  public long[] linkRefs(int oldIndex, int[] edges, String[] fieldNames, FlatGraph graph, int index, int[] otherEdges, String[] otherFieldNames) {
    long[] deltas = new long[otherEdges.length];
    if (otherFieldNames != null) {
      linkByName(edges, fieldNames, graph, index, otherEdges, otherFieldNames, deltas);
    } else {
      linkByIndex(edges, graph, index, otherEdges, deltas);
    }
    return deltas;
  }
  
  /**
   * Old object edges are keyed by field or key name, and a repeated name keeps the last edge.
   * Removing on lookup lets each old edge match at most one new edge. Example: old keys a and b
   * with new key a give a a delta, while b is left over and its old size counts as gone.
   */
  private void linkByName(int[] edges, String[] fieldNames, FlatGraph graph, int index, int[] otherEdges, String[] otherFieldNames, long[] deltas) {
    HashMap<String, Integer> fieldMap = new HashMap<String, Integer>();
    if (edges != null && fieldNames != null) {
      for (int i = 0; i < edges.length; i++) {
        int edge = edges[i];
        if (HandleBits.isObjectRef(edge)) {
          fieldMap.put(fieldNames[i], Integer.valueOf(edge));
        }
      }
    }
    for (int i = 0; i < otherEdges.length; i++) {
      Integer oldEdge = fieldMap.remove(otherFieldNames[i]);
      deltas[i] = retainedDelta(graph, oldEdge == null ? -1 : oldEdge.intValue(), otherEdges[i]);
    }
    if (graph.getRepr(index).isContainer()) {
      long sizeGone = 0L;
      for (Map.Entry<String, Integer> entry : fieldMap.entrySet()) {
        int oldEdge = entry.getValue().intValue();
        sizeGone += this.repo.getLongAt(oldEdge);
      }
      if (sizeGone > 0L) {
        state.put(index, fieldMap.size(), sizeGone);
      }
    }
  }

  /**
   * Old object edges are grouped by repo.getHash, and each new edge looks up an old one by the
   * value graph.getReprParent gives for it. A handle ref whose object also appears directly in the
   * same container takes its old partner without getting a delta of its own, so that object's size
   * is compared only once.
   */
  private void linkByIndex(int[] edges, FlatGraph graph, int index, int[] otherEdges, long[] deltas) {
    IntMultiMap edgeMap = new IntMultiMap();
    if (edges != null) {
      for (int i = 0; i < edges.length; i++) {
        int edge = edges[i];
        if (HandleBits.isObjectRef(edge)) {
          edgeMap.put(this.repo.getHash(edge), edge);
        }
      }
    }

    Set<Integer> matches = new HashSet<Integer>();
    for (int i = 0; i < otherEdges.length; i++) {
      int edge = otherEdges[i];
      if (HandleBits.isObjectRef(edge)) {
        matches.add(Integer.valueOf(edge));
      }
    }

    for (int i = 0; i < otherEdges.length; i++) {
      int edge = otherEdges[i];
      int parentEdge = -1;

      if (HandleBits.isHandleRef(edge)) {
        int aliasEdge = HandleBits.toggleTag(edge);
        parentEdge = graph.getReprParent(aliasEdge);
        if (matches.contains(Integer.valueOf(aliasEdge))) {
          if (parentEdge > -1) {
            edgeMap.take(parentEdge);
          }
          continue;
        }
      } else if (HandleBits.isObjectRef(edge)) {
        parentEdge = graph.getReprParent(edge);
      }
      int oldEdge = parentEdge > -1 ? edgeMap.take(parentEdge) : -1;
      deltas[i] = retainedDelta(graph, oldEdge, edge);
    }

    // Old edges not taken by any new edge are summed as removed size, for container nodes only.
    if (graph.getRepr(index).isContainer()) {
      long sizeGone = 0L;
      for (IntMultiMap.Entry leftover : edgeMap) {
        int oldEdge = leftover.value();
        sizeGone += this.repo.getLongAt(oldEdge);
      }
      if (sizeGone > 0L) {
        state.put(index, edgeMap.size(), sizeGone);
      }
    }
  }
  
  /**
   * Records the old row for the new child so that visiting the child later links it against that
   * row. Example: new size 48 and old size 32 give 16; a non-object new edge gives minus the old
   * size.
   */
  private long retainedDelta(FlatGraph graph, int oldRow, int newEdge) {
    if (HandleBits.isObjectRef(newEdge)) {
      state.rowIndex[newEdge] = oldRow;
    }
    long newSize = HandleBits.isObjectRef(newEdge) ? graph.getSize(newEdge) : 0L;
    long oldSize = HandleBits.isObjectRef(oldRow) ? this.repo.getLongAt(oldRow) : 0L;
    return newSize - oldSize;
  }

  /**
   * Two 0 indexes match at once. Otherwise both must be object refs with reprs present, neither
   * may be unstored, and they must either both be map entries or have the same class.
   */
  public boolean isSameRepr(FlatGraph graph, int index, int oldIndex) {
    if (oldIndex == 0 && index == 0) {
      return true;
    }
    if (HandleBits.isObjectRef(oldIndex) && HandleBits.isObjectRef(index)) {
      FlatObjectRepr oldNode = this.repo.getRepr(oldIndex);
      FlatObjectRepr newNode = graph.getRepr(index);
      if (newNode != null && oldNode != null) {
        if (newNode.isUnstored() || oldNode.isUnstored()) {
          return false;
        }
        if (newNode.isMapEntry() && oldNode.isMapEntry()) {
          return true;
        }
        return newNode.hasSameClass(oldNode);
      }
    }
    return false;
  }
}
