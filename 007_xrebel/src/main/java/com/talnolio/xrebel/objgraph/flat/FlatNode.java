/*
 * Presents one object of a flattened object graph as a browsable tree node. It reads the object's
 * representation, size, parent and child edges from the shared FlatGraph by index. Child listing
 * branches on the representation type: map entries go through FlatLookup, collections and maps
 * decode child references stored with the representation, primitive arrays expose their inlined
 * elements, and plain objects use the graph's edge table. getEntries builds the visible rows. It
 * splits large containers into ten-child pages and appends a synthetic "Removed Elements" row when
 * the optional FlatValueStore records removals for this node.
 */
package com.talnolio.xrebel.objgraph.flat;

import com.talnolio.xrebel.EntryRef;
import com.talnolio.xrebel.FlatEntry;
import com.talnolio.xrebel.PageNode;
import com.talnolio.xrebel.StringRepr;
import com.talnolio.xrebel.ValueNode;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;
import com.talnolio.xrebel.og.flat.newrepr.ReprReference;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FlatNode extends com.talnolio.xrebel.FlatNode {

  public final FlatGraph store;

  public final int index;

  public FlatNode(FlatGraph store, int index) {
    this.store = store;
    this.index = index;
    // The visitor runs once per construction, so every new FlatNode passes through it, including
    // each one made by getParent2.
    accept(new ContainerVisitor());
  }

  @Override
  public String getName() {
    return String.valueOf(index);
  }

  /**
   * Child id cache, filled on first use by getChildIds, so a node object reads the graph's edges
   * at most once.
   */
  private int[] edges;

  public FlatObjectRepr getRepr2() {
    return store.getRepr(index);
  }

  @Override
  public long getSize() {
    return store.getSize(index);
  }

  public FlatNode getParent2() {
    int parent = store.getParent(index);
    // A parent index of -1 marks a node with no parent, which yields null.
    return parent != -1 ? new FlatNode(store, parent) : null;
  }

  @Override
  public int getChildCount() {
    FlatObjectRepr repr = getRepr2();
    if (repr.isMapEntry()) {
      return FlatLookup.getCount(repr, this);
    }
    else if (repr.isCollection()) {
      return repr.getPrimitiveLength();
    }
    else if (repr.isMap()) {
      return repr.getChildCount();
    }
    else if (repr.isPrimitiveArray()) {
      // For primitive arrays the count is the number of inlined elements, not the full array
      // length; getEntries adds one extra row for the rest.
      return repr.getMinLength();
    }
    else {
      // Plain objects own the part of the edge table between their start and end offsets.
      return store.getEdgeEnd(index) - store.getEdgeStart(index);
    }
  }

  public List<EntryRef> getEntries(int start, int count, FlatValueStore values) {
    FlatObjectRepr repr = getRepr2();
    // Each node has one row of longs in the value store, picked by its index; without a value
    // store the row is null.
    long[] valueRow = values != null ? values.longRows[index] : null;
    if (repr.isMapEntry()) {
      // Map entries ignore start and count and return all their children from FlatLookup.
      return FlatLookup.getChildren(repr, this, values);
    }
    else if (repr.isCollection()) {
      return FlatChildren.createEntries(store, this, start, count, repr.getIntArray(), null, valueRow);
    }
    else if (repr.isMap()) {
      return FlatChildren.createEntries(store, this, start, count, repr.getChildRefs(), repr.getStrings(), valueRow);
    }
    else {
      return FlatChildren.createEntries(store, this, start, count, getChildIds(), store.edgeNames[index], valueRow);
    }
  }

  public int[] getIndices() {
    FlatObjectRepr repr = getRepr2();
    if (repr.isMapEntry()) {
      return FlatLookup.getEdgeIndices(repr, this);
    }
    else if (repr.isCollection()) {
      return repr.getIntArray();
    }
    else if (repr.isMap()) {
      return repr.getChildRefs();
    }
    else {
      return getChildIds();
    }
  }

  public String[] getNames() {
    FlatObjectRepr repr = getRepr2();
    if (repr.isMapEntry()) {
      return FlatLookup.getEdgeNames(repr, store, index);
    }
    else if (repr.isCollection()) {
      return null;
    }
    else if (repr.isMap()) {
      return repr.getStrings();
    }
    else {
      return store.edgeNames[index];
    }
  }

  private int[] getChildIds() {
    return edges == null ? (edges = store.getEdges(index)) : edges;
  }

  public PageNode createRange(int page, FlatValueStore values) {
    // The page is bounded by this node's child count.
    return new PageNode(this, page, getChildCount(), values);
  }

  /**
   * Index 0 counts as parentless, so its children are never split into pages.
   */
  private boolean hasParent() {
    return index > 0;
  }

  @Override
  public List<EntryRef> getEntries(FlatValueStore values) {
    int count = getChildCount();
    List<EntryRef> entries;
    FlatObjectRepr repr = getRepr2();
    if (repr.isContainer() && hasParent() && PageNode.exceedsPageLimit(count)) {
      // One page per ten children, rounded up: 25 children give 3 pages, and the last one holds 5.
      int pages = (int)Math.ceil(count / 10.0);
      entries = new ArrayList<EntryRef>(pages);
      for (int page = 0; page < pages; page++) {
        PageNode pageNode = new PageNode(this, page, count, values);
        EntryRef pageRef = new EntryRef(pageNode, pageNode.getRepr().toString(), pageNode.getBytes(), page);
        entries.add(pageRef);
      }
    }
    else if (repr.isPrimitiveArray()) {
      Object array = repr.getArray();
      int length = repr.getArrayLength();
      entries = new ArrayList<EntryRef>(count);
      // Loops over the inlined count only, since getArray materializes just that many elements.
      for (int i = 0; i < count; i++) {
        Object item = Array.get(array, i);
        ReprReference repr2 = new ReprReference(item);
        ValueNode node = new ValueNode(i, this, 0, repr2);
        entries.add(new EntryRef(node, String.valueOf(i), 0, i));
      }
      // Example: a 25-element array with 10 inlined yields rows 0 to 9 plus one row named "..."
      // reading "More Elements (15)".
      if (count < length) {
        // Integer.MAX_VALUE as the position keeps this row apart from real element indices.
        ValueNode node = new ValueNode(Integer.MAX_VALUE, this, 0, new StringRepr("More Elements (" + (length - count) + ")"));
        entries.add(new EntryRef(node, "...", 0, Integer.MAX_VALUE));
      }
    }
    else if (count > 0) {
      // Children that are not paged are listed in full and ordered by their names.
      entries = sortByKey(getEntries(0, count, values));
    }
    else {
      entries = new ArrayList<EntryRef>(0);
    }
    // Runs after every branch, so the removed row comes last, after pages or sorted children.
    if (repr.isContainer() && values != null) {
      EntryRef removedRef = createRemovedNode(values);
      if (removedRef != null) {
        entries.add(removedRef);
      }
    }
    return entries;
  }

  /**
   * Sorts the given list in place by String order of entry names and returns the same list.
   */
  static List<EntryRef> sortByKey(List<EntryRef> list) {
    Collections.sort(list, new Comparator<EntryRef>() {
      public int compareByName(EntryRef n1, EntryRef n2) {
        return n1.name.compareTo(n2.name);
      }
      @Override
      public int compare(EntryRef n1, EntryRef n2) {
        return compareByName(n1, n2);
      }
    });
    return list;
  }

  public int count(FlatValueStore values) {
    int count = getChildCount();
    // Builds and discards the removed row only to learn whether it exists; in that case the result
    // is the child count plus one, even when getEntries returns pages instead.
    if (getRepr2().isContainer() && values != null && createRemovedNode(values) != null) {
      count++;
    }
    return count;
  }

  private EntryRef createRemovedNode(FlatValueStore values) {
    // The value store's int for this node is the removed element count; zero means no extra row.
    int removed = values.getInt(index);
    if (removed == 0) {
      return null;
    }
    long lostSize = values.getLong(index);
    ValueNode removedNode = new ValueNode(Integer.MAX_VALUE, this, 0, new StringRepr("Removed Elements (" + removed + ")"));
    // The row's size is the negation of the long that the value store keeps for this node.
    return new EntryRef(removedNode, "Removed Elements", -lostSize, Integer.MAX_VALUE);
  }

  @Override
  public com.talnolio.xrebel.FlatNode getParentNode() {
    return getParent2();
  }

  @Override
  public FlatRepr getRepr() {
    return getRepr2();
  }

  @Override
  public FlatEntry getParent() {
    return getParent2();
  }

  public void accept(RefVisitor visitor) {
    visitor.visit(store, index);
  }
}
