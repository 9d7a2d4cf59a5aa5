/*
 * Rewrites flat-graph nodes that stand for HashMap, Hashtable, ArrayList and LinkedList objects
 * into map or collection nodes whose data points at arrays in the graph's store. visit first
 * follows a flagged node to its resolved target, then works only on plain object nodes. It reads
 * each collection's internal fields by name, trying each known field layout in turn. Map entries
 * are ordered by their printed key names and retyped as entry nodes, while list elements keep
 * their order. Each collected element that is a heap reference gets the collection node as its
 * parent.
 */
package com.talnolio.xrebel.objectgraph.flat;

import com.talnolio.xrebel.collections.IntList;
import com.talnolio.xrebel.memblock.hetero.MemSliceVector;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.ReprNameBuilder;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class CollectionFlattener implements GraphVisitor {

  /**
   * Shared result for a map whose table field is null: the node becomes a map with no keys and no
   * entries.
   */
  private static final Pair<int[], String[]> emptyPair = Pair.of(new int[0], new String[0]);

  @Override
  public void visit(FlatGraph graph, int current) {
    FlatObjectRepr repr = graph.getRepr(current);

    // visit recurses into the resolved target and then still carries on below with the original
    // node.
    if (repr.isFlagged()) {
      int resolved = ReferenceResolver.resolve(repr, graph, current);
      if (ReprTags.isHeapRef(resolved))
        visit(graph, resolved);
    }

    if (repr.getType() != FlatObjectRepr.Type.Object) {
      return;
    }

    if (repr.isOfClass(HashMap.class) || repr.isOfClass(Hashtable.class)) {
      Pair<int[], String[]> pair = buildMapContents(graph, current);
      // A null result means neither table field exists, so the node is left as a plain object.
      if (pair == null)
        return;

      repr.setType(FlatObjectRepr.Type.Map);
      int keysIdx = graph.flatReprs.store.addStringArray(pair.right);
      int data = graph.flatReprs.store.addIntArray(pair.left);

      // The 8-byte slice holds the key-array index at byte 0 and the entry-array index at byte 4;
      // repr.data then points at the slice rather than at either array.
      MemSliceVector.SliceHandle memSlice = graph.flatReprs.store.allocate(8);
      memSlice.buffer.putInt(0, keysIdx);
      memSlice.buffer.putInt(4, data);

      repr.data = memSlice.address;
      graph.setRepr(current, repr);
    } else if (repr.isOfClass(ArrayList.class)) {
      int[] data = collectArrayElements(graph, current);
      // Null from collectArrayElements means there was no backing array or no usable length, so
      // the node stays a plain object.
      if (data == null)
        return;

      repr.setType(FlatObjectRepr.Type.Collection);
      repr.data = graph.flatReprs.store.addIntArray(data);
      graph.setRepr(current, repr);
    } else if (repr.isOfClass(LinkedList.class)) {
      int[] data;
      // The "first"/"item" layout is checked first and the "header"/"element" layout is the
      // fallback; unlike the other branches, an empty result still retypes the node.
      if (graph.hasField(current, "first"))
        data = collectLinkedList(graph, current, "first", "next", "item");
      else
        data = collectLinkedList(graph, current, "header", "next", "element");

      repr.setType(FlatObjectRepr.Type.Collection);
      repr.data = graph.flatReprs.store.addIntArray(data);
      graph.setRepr(current, repr);
    }
  }

  /**
   * Tries the names in order and returns the first one that holds a heap or indirect reference,
   * unwrapping indirect ones; any other kind moves on to the next name, and -1 means no name
   * matched.
   */
  private static int findFirstField(FlatGraph graph, int from, String... fieldNames) {
    for (String fieldName : fieldNames) {
      int field = graph.getField(from, fieldName);

      switch (ReprTags.kind(field)) {
      case 1073741824: // indirect reference
        return ReprTags.unwrap(field);
      case 0: // heap reference
        return field;
      default:
        break;
      }
    }

    return -1;
  }

  /**
   * Unlike findFirstField, this stops at the first name present on the node whatever its value, so
   * a null table is returned rather than skipped; the exception only signals that no name exists.
   */
  private static int getFieldOrThrow(FlatGraph graph, int from, String... fieldNames) throws NoSuchFieldException {
    for (String field : fieldNames) {
      if (graph.hasField(from, field)) {
        int rep = graph.getField(from, field);
        if (ReprTags.isIndirect(rep)) {
          rep = ReprTags.unwrap(rep);
        }
        return rep;
      }
    }

    throw new NoSuchFieldException();
  }

  private static Pair<int[], String[]> buildMapContents(FlatGraph graph, int current) {
    IntList data = new IntList(8);
    List<String> keyList = new ArrayList<String>(8);
    int count = -1;

    int table = -1;
    try {
      table = getFieldOrThrow(graph, current, "table", "elementData");
    } catch (NoSuchFieldException e) {
      return null;
    }

    if (ReprTags.isNull(table))
      return emptyPair;

    // Walks every bucket of the table, then follows each bucket's chain through its "next" field.
    for (int offset = graph.startOf(table), offsetEnd = graph.endOf(table); offset < offsetEnd; offset++) {

      int node = graph.elementAt(offset);
      if (ReprTags.isIndirect(node)) {
        node = ReprTags.unwrap(node);
      }
      while (ReprTags.isHeapRef(node)) {
        // Flagged nodes are not counted or retyped, but their "next" is still followed, so later
        // entries in the same chain are kept.
        if (graph.lookupRepr(node).isFlagged()) {
          node = findFirstField(graph, node, "next");
        } else {
          count++;

          int kidx = graph.getField(node, "key");
          int vidx = graph.getField(node, "value");

          // An entry's size is the size of its value plus the size of its key, each counted only
          // when it is a heap reference.
          long size = 0;
          if (ReprTags.isHeapRef(vidx)) {
            size += graph.sizeOf(vidx);
          }

          FlatObjectRepr keyRepr = graph.lookupRepr(kidx);

          // The key's display name decides its position, and the entry node is put at that same
          // index so the key and entry arrays stay parallel.
          int insertionPoint = insertSorted(keyList, new ReprNameBuilder(graph).build(keyRepr, kidx));

          if (ReprTags.isHeapRef(kidx)) {
            size += graph.sizeOf(kidx);
          }

          data.put(insertionPoint, node);
          graph.setParent(node, current);

          FlatObjectRepr repr = graph.getRepr(node);
          repr.setType(FlatObjectRepr.Type.MapEntry);
          repr.data = -1;
          graph.setRepr(node, repr);
          graph.setSize(node, size);

          // stop once the entry counter reaches its limit
          if (count == Integer.MAX_VALUE - 2) {
            // Count starts at -1, so the first entry makes it 0 and this limit is reached after
            // Integer.MAX_VALUE - 1 entries.
            return Pair.of(data.toArray(), keyList.toArray(new String[keyList.size()]));
          }

          node = findFirstField(graph, node, "next");
        }
      }
    }

    return Pair.of(data.toArray(), keyList.toArray(new String[keyList.size()]));
  }

  /**
   * Linear scan past every element that compares less than or equal, so equal names go after
   * existing ones; with ["a","c"], inserting "b" returns 1 and inserting "c" returns 2.
   */
  private static int insertSorted(List<String> list, String object) {
    int i = 0;
    int s = list.size();

    while (i < s && object.compareTo(list.get(i)) >= 0) {
      i++;
    }

    list.add(i, object);
    return i;
  }

  private static int[] collectArrayElements(FlatGraph graph, int current) {
    int data = findFirstField(graph, current, "elementData", "array");
    int offset = 0;
    if (ReprTags.isNull(data))
      return null;

    // The size field gives the element count directly; when it is null, the count comes from
    // firstIndex and lastIndex instead, and any non-integer value sets the length to -1.
    int length = graph.getField(current, "size");
    if (ReprTags.isInteger(length) && !ReprTags.isNull(length)) {
      Object p = graph.getPrimitive(length);
      if (p instanceof Integer)
        length = (Integer) p;
      else
        length = -1;
    } else if (ReprTags.isNull(length)) {
      int field1 = graph.getField(current, "firstIndex");
      int field2 = graph.getField(current, "lastIndex");

      if (!ReprTags.isInteger(field1) || !ReprTags.isInteger(field2))
        length = -1;
      else {
        Object p1 = graph.getPrimitive(field1);
        Object p2 = graph.getPrimitive(field2);

        if (!(p1 instanceof Integer) || !(p2 instanceof Integer)) {
          length = -1;
        } else {// must set offset
          // For firstIndex 2 and lastIndex 5, the length is 3 and reading starts at the third slot
          // of the backing array.
          length = ((Integer) p2) - ((Integer) p1);
          offset = (Integer) p1;
        }
      }
    } else {
      length = -1;
    }

    if (ReprTags.isNull(length))
      return null;

    int k = 0;
    int startOffset = graph.startOf(data);
    int endOffset = graph.endOf(data);
    // The length is capped at the backing array's slot count and at Integer.MAX_VALUE - 1, so a
    // size of 12 over an array of 10 slots reads 10 elements.
    length = Math.min(Math.min(Integer.MAX_VALUE - 1, length), endOffset - startOffset);

    int[] elements = new int[length];

    for (int offset$ = startOffset + offset, offsetEnd = startOffset + offset + length; offset$ < offsetEnd; offset$++) {
      int element = graph.elementAt(offset$);

      if (ReprTags.isHeapRef(element))
        graph.setParent(element, current);

      elements[k++] = element;
    }

    return elements;
  }

  private static int[] collectLinkedList(FlatGraph graph, int current, String onField, String nextField, String elementField) {
    int fieldStart = graph.getField(current, onField);
    if (ReprTags.isIndirect(fieldStart)) {
      fieldStart = ReprTags.unwrap(fieldStart);
    }

    // In the header layout the header node carries no element, so it is skipped while the walk
    // still follows its next link.
    int skipElement = onField.equals("header") ? fieldStart : -1;

    int node = fieldStart;
    int previous = -1;
    int short_count = -1;

    IntList data = new IntList();

    while (ReprTags.isHeapRef(node)) {
      // previous stays fixed at the first node visited, so the loop stops when a circular list
      // comes back to its start, for example the header after the last element.
      if (ReprTags.isNull(previous))
        previous = node;
      else if (node == previous)
        break;

      if (node != skipElement) {
        int element = graph.getField(node, elementField);

        if (ReprTags.isHeapRef(element))
          graph.setParent(element, current);

        data.add(element);

        // short_count starts at -1, so this cap stops the walk after Integer.MAX_VALUE - 1
        // elements.
        if (++short_count == Integer.MAX_VALUE - 2) {
          break;
        }
      }

      node = graph.getField(node, nextField);
      if (ReprTags.isIndirect(node)) {
        node = ReprTags.unwrap(node);
      }
    }

    return data.toArray();
  }
}
