package com.talnolio.xrebel.objectgraph.flat;

import com.talnolio.xrebel.memblock.IntArray;
import com.talnolio.xrebel.memblock.LongArray;
import com.talnolio.xrebel.og.flat.newrepr.ClassNameRegistry;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;

/**
 * The object graph of one walk, kept off-heap: per object its class, flags, value (the text of a
 * string), parent (the object it was first reached from) and retained size; per object a range of
 * edge slots (see ReprTags) named by edgeNames. Object 0 is the root.
 */
public final class FlatGraph {

  public final IntArray flatObjects; // class id, flags, value slot per object
  public final IntArray parents;
  public final LongArray sizes;
  public final IntArray edgeIndex; // edges of object i are edgeIndex[i] .. edgeIndex[i + 1]
  public final IntArray flatEdges;
  public final String[][] edgeNames;
  public final Object[] primitives;
  public final ClassNameRegistry classNames;
  public final long resizeMillis;

  FlatGraph(IntArray flatObjects, IntArray parents, LongArray sizes, IntArray edgeIndex, IntArray flatEdges,
            String[][] edgeNames, Object[] primitives, ClassNameRegistry classNames, long resizeMillis) {
    this.flatObjects = flatObjects;
    this.parents = parents;
    this.sizes = sizes;
    this.edgeIndex = edgeIndex;
    this.flatEdges = flatEdges;
    this.edgeNames = edgeNames;
    this.primitives = primitives;
    this.classNames = classNames;
    this.resizeMillis = resizeMillis;
  }

  public FlatGraph(OGStackSerialized stack) {
    // A graph rebuilt from a serialized stack reports 0 resize time.
    this(stack.flatObjects, stack.parents, stack.sizes, stack.edgeIndex, stack.flatEdges, stack.edgeNames,
      stack.primitives, stack.flatReprs, 0);
  }

  public int getObjectCount() {
    // There is one parent entry per object, so parents.length is the object count.
    return parents.length;
  }

  public int getPrimitiveCount() {
    return primitives.length;
  }

  public long getUsedMemory() {
    // Counts off-heap bytes only, four per int entry and eight per size; primitives and edge names
    // on the heap are left out.
    return 4L * (flatObjects.length + parents.length + edgeIndex.length + flatEdges.length) + 8L * sizes.length;
  }

  public FlatObjectRepr getObject(int index) {
    // Records are three ints per object; for object 5, the class id is at 15, flags at 16 and the
    // value slot at 17.
    return new FlatObjectRepr(getClassName(index), flatObjects.get(3 * index + 1));
  }

  public void setObject(int index, FlatObjectRepr repr) {
    // Only flags are written back; the class name of the copy is not used.
    flatObjects.set(3 * index + 1, repr.flags);
  }

  public String getClassName(int index) {
    return classNames.getName(flatObjects.get(3 * index));
  }

  /**
   * The text of a string or the value of a boxed primitive, else null.
   */
  public Object getValue(int index) {
    int slot = flatObjects.get(3 * index + 2);
    return ReprTags.isPrimitive(slot) ? getPrimitive(slot) : null;
  }

  public Object getPrimitive(int slot) {
    return primitives[ReprTags.primitiveIndex(slot)];
  }

  public long getSize(int index) {
    return sizes.get(index);
  }

  public void setSize(int index, long size) {
    sizes.set(index, size);
  }

  public int getParentIndex(int index) {
    return parents.get(index);
  }

  public int getEdgeCount(int index) {
    // Needs objectCount + 1 entries in edgeIndex; for example, 4 and 7 give three edges.
    return edgeIndex.get(index + 1) - edgeIndex.get(index);
  }

  public int getEdge(int index, int edge) {
    return flatEdges.get(edgeIndex.get(index) + edge);
  }

  /**
   * The field name, or "[n]" for an array element.
   */
  public String getEdgeName(int index, int edge) {
    String[] names = edgeNames[index];
    // No names means an array object, whose edges are named by position.
    return names != null ? names[edge] : "[" + edge + "]";
  }
}
