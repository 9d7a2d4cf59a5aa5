/*
 * Rewrites container nodes of a flattened object graph in place. A HashMap or Hashtable node
 * becomes a Map repr that holds sorted key descriptions and the entry refs aligned with them.
 * ArrayList and LinkedList nodes become Collection reprs that hold element refs. visit converts a
 * node only while its type is still Object and writes the changed repr back with setRepr; the
 * walkers also mark each entry or element as a child of the container through setParent. Edge
 * values follow HandleBits: upper bits 00 mean an object ref, 01 a handle ref (toggling the tag
 * turns it into an object ref), and -1 means no edge.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.collections.IntArrayList;
import com.talnolio.xrebel.memblock.hetero.MemSliceVector;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.ReprFormatter;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Turns HashMap/Hashtable, ArrayList-like and LinkedList nodes of the graph
 * into map and collection representations.
 */
public class ContainerVisitor implements RefVisitor {
  /**
   * Returned when the table edge is -1, so the map still becomes a Map repr, with no entries.
   */
  private static final Pair<int[], String[]> EMPTY = Pair.of(new int[0], new String[0]);

  @Override
  public void visit(FlatGraph graph, int index) {
    FlatObjectRepr flags = graph.getRepr(index);
    // A map entry is converted through its value node, which may itself be a container; the
    // entry's own repr then goes on to the type check below.
    if (flags.isMapEntry()) {
      int valueIndex = FlatLookup.getValueIndex(flags, graph, index);
      if (HandleBits.isObjectRef(valueIndex)) {
        visit(graph, valueIndex);
      }
    }

    // Only nodes still typed Object are converted, so a node already turned into a Map or
    // Collection is left alone if visited again.
    if (flags.getType() != FlatObjectRepr.Type.Object) {
      return;
    }

    if (flags.isClass(HashMap.class) || flags.isClass(Hashtable.class)) {
      Pair<int[], String[]> map = collectMap(graph, index);
      // null means the node has neither a table nor an elementData edge, and it then stays an
      // Object.
      if (map != null) {
        flags.setType(FlatObjectRepr.Type.Map);
        int keys = graph.reprs.store.addStrings(map.right);
        int values = graph.reprs.store.addInts(map.left);
        // The Map repr's data points at an 8-byte block: the string-slice index of the sorted key
        // descriptions at offset 0, and the int-slice index of the aligned entry refs at offset 4.
        MemSliceVector.Allocation children = graph.reprs.store.allocate(8);
        children.slice.putInt(0L, keys);
        children.slice.putInt(4L, values);
        flags.data = children.index;
        graph.setRepr(index, flags);
      }
    } else if (flags.isClass(ArrayList.class)) {
      int[] list = collectArray(graph, index);
      if (list != null) {
        flags.setType(FlatObjectRepr.Type.Collection);
        flags.data = graph.reprs.store.addInts(list);
        graph.setRepr(index, flags);
      }
    } else if (flags.isClass(LinkedList.class)) {
      int[] list;
      // A first edge selects the first/next/item node layout; otherwise the header/next/element
      // layout, which has a header node, is walked.
      if (graph.hasEdge(index, "first")) {
        list = collectLinkedList(graph, index, "first", "next", "item");
      } else {
        list = collectLinkedList(graph, index, "header", "next", "element");
      }
      // LinkedList conversion is not guarded by a null check, since collectLinkedList returns an
      // array, possibly empty, in every case.
      flags.setType(FlatObjectRepr.Type.Collection);
      flags.data = graph.reprs.store.addInts(list);
      graph.setRepr(index, flags);
    }
  }

  /**
   * Returns the first listed edge that is a reference: an object ref as it is, or a handle ref
   * with its tag toggled off. Edges tagged 10 or 11, -1 included, are passed over, and -1 is
   * returned when no name yields a reference. Example: elementData at -1 and array at 0x40000005
   * give 5.
   */
  private static int findFirstRef(FlatGraph graph, int index, String... names) {
    for (String name : names) {
      int edge = graph.indexOfEdge(index, name);
      switch (HandleBits.tagOf(edge)) {
        case 0:
          return edge;
        case 1073741824:
          return HandleBits.toggleTag(edge);
        default:
          break;
      }
    }
    return -1;
  }

  /**
   * Stops at the first name the node has an edge for and returns its value even when that is -1 or
   * another special value; only a node with none of the names throws.
   */
  private static int requireRef(FlatGraph graph, int index, String... names) throws NoSuchFieldException {
    for (String name : names) {
      if (graph.hasEdge(index, name)) {
        int edge = graph.indexOfEdge(index, name);
        return HandleBits.isHandleRef(edge) ? HandleBits.toggleTag(edge) : edge;
      }
    }
    throw new NoSuchFieldException();
  }
  
  /**
   * Walks every bucket of the table node and each chain through next edges, turning each entry
   * into a MapEntry repr sized as its key size plus its value size. Keys are described as strings
   * and kept sorted, and each entry ref is inserted at the same position, so the two returned
   * arrays stay aligned.
   */
  private static Pair<int[], String[]> collectMap(FlatGraph graph, int index) {
    IntArrayList entryRefs = new IntArrayList(8);
    List<String> keyNames = new ArrayList<>(8);
    int entryCount = -1;
    int table = -1;

    try {
      table = requireRef(graph, index, "table", "elementData");
    } catch (NoSuchFieldException e) {
      return null;
    }

    if (HandleBits.isNone(table)) {
      return EMPTY;
    }

    buckets:
    for (int edge = graph.getEdgeStart(table); edge < graph.getEdgeEnd(table); edge++) {
      int entryIdx = graph.getEdge(edge);
      if (HandleBits.isHandleRef(entryIdx)) {
        entryIdx = HandleBits.toggleTag(entryIdx);
      }
      // walk the chain of entries in this bucket
      while (true) {
        // A chain ends at any non-object value, such as -1 for a missing next edge.
        if (!HandleBits.isObjectRef(entryIdx)) {
          break;
        }
        FlatObjectRepr entry = graph.getValueAt(entryIdx);
        // A node that already reports a map entry is not recorded again; only its next link is
        // followed.
        if (entry.isMapEntry()) {
          entryIdx = findFirstRef(graph, entryIdx, "next");
        } else {
          entryCount++;
          int key = graph.indexOfEdge(entryIdx, "key");
          int value = graph.indexOfEdge(entryIdx, "value");
          long size = 0L;
          if (HandleBits.isObjectRef(value)) {
            size += graph.getSize(value);
          }
          String keyName = (new ReprFormatter(graph)).describeValue(graph.getValueAt(key), key);
          int pos = insertSorted(keyNames, keyName);
          if (HandleBits.isObjectRef(key)) {
            size += graph.getSize(key);
          }
          entryRefs.insert(pos, entryIdx);
          graph.setParent(entryIdx, index);
          FlatObjectRepr repr = graph.getRepr(entryIdx);
          repr.setType(FlatObjectRepr.Type.MapEntry);
          repr.data = -1;
          graph.setRepr(entryIdx, repr);
          graph.setSize(entryIdx, size);
          // entryCount starts at -1, so this ends the whole walk after Integer.MAX_VALUE - 1
          // entries.
          if (entryCount == Integer.MAX_VALUE - 2) {
            break buckets;
          }
          entryIdx = findFirstRef(graph, entryIdx, "next");
        }
      }
    }
    return Pair.of(entryRefs.toArray(), keyNames.toArray(new String[keyNames.size()]));
  }

  /**
   * Scans for the first element greater than s, so equal strings keep their arrival order, and
   * returns the position used. Example: [a, c] with b gives 1.
   */
  private static int insertSorted(List<String> list, String s) {
    int i = 0;
    while (i < list.size() && s.compareTo(list.get(i)) >= 0) {
      i++;
    }
    list.add(i, s);
    return i;
  }

  /**
   * The element count comes from an int size edge, or, when there is no size edge, from lastIndex
   * minus firstIndex, with firstIndex as the first slot; in any other case the method returns
   * null. Example: firstIndex 2, lastIndex 5 and a 10-slot table copy slots 2 to 4.
   */
  private static int[] collectArray(FlatGraph graph, int index) {
    int table = findFirstRef(graph, index, "elementData", "array");
    if (HandleBits.isNone(table)) {
      return null;
    }

    int size = graph.indexOfEdge(index, "size");
    int start = 0;
    int count = -1;
    if (HandleBits.isSpecial(size) && !HandleBits.isNone(size)) {
      Object primitive = graph.getPrimitive(size);
      if (primitive instanceof Integer) {
        count = ((Integer) primitive).intValue();
      }
    } else if (HandleBits.isNone(size)) {
      int witnessStart = graph.indexOfEdge(index, "firstIndex");
      int witnessEnd = graph.indexOfEdge(index, "lastIndex");
      if (HandleBits.isSpecial(witnessStart) && HandleBits.isSpecial(witnessEnd)) {
        Object startObj = graph.getPrimitive(witnessStart);
        Object endObj = graph.getPrimitive(witnessEnd);
        if (startObj instanceof Integer && endObj instanceof Integer) {
          int s = ((Integer) startObj).intValue();
          int e = ((Integer) endObj).intValue();
          count = e - s;
          start = s;
        }
      }
    }

    if (HandleBits.isNone(count)) {
      return null;
    }
    int i = -1;
    int edgeStart = graph.getEdgeStart(table);
    int edgeEnd = graph.getEdgeEnd(table);
    // The count is clamped to the number of slots the table node has.
    int size2 = Math.min(Math.min(Integer.MAX_VALUE - 1, count), edgeEnd - edgeStart);
    int[] data = new int[size2];
    int end = start + size2;
    for (int edge = edgeStart + start; edge < edgeStart + end; edge++) {
      int value = graph.getEdge(edge);
      if (HandleBits.isObjectRef(value)) {
        graph.setParent(value, index);
      }
      i++;
      data[i] = value;
    }
    return data;
  }

  /**
   * Follows next links from the first node and records the item of every node except the header
   * node, including non-object items, so nulls keep their place. The walk stops at a non-object
   * link, on returning to the first node it met (which closes a circular header list), or after
   * Integer.MAX_VALUE - 1 items.
   */
  private static int[] collectLinkedList(FlatGraph graph, int index, String firstName, String nextName, String itemName) {
    int first = graph.indexOfEdge(index, firstName);
    if (HandleBits.isHandleRef(first)) {
      first = HandleBits.toggleTag(first);
    }
    int header = -1;
    // Only the header layout has a sentinel node whose item is not an element.
    if (firstName.equals("header")) {
      header = first;
    }
    int headNode = -1;
    int entryCount = -1;
    IntArrayList refs = new IntArrayList();
    while (HandleBits.isObjectRef(first)) {
      if (HandleBits.isNone(headNode)) {
        headNode = first;
      } else if (first == headNode) {
        break;
      }
      if (first != header) {
        int item = graph.indexOfEdge(first, itemName);
        if (HandleBits.isObjectRef(item)) {
          graph.setParent(item, index);
        }
        refs.add(item);
        entryCount++;
        if (entryCount == Integer.MAX_VALUE - 2) {
          break;
        }
      }
      first = graph.indexOfEdge(first, nextName);
      if (HandleBits.isHandleRef(first)) {
        first = HandleBits.toggleTag(first);
      }
    }
    return refs.toArray();
  }
}
