/*
 * Holds a serializable snapshot of a flat graph by storing the graph's array and registry
 * references in final fields, so writing this object writes the graph's data. The memory manager
 * is not serialized; readResolve sets it from MemContext once the object is read back.
 */
package com.talnolio.xrebel.objectgraph.flat;

import com.talnolio.xrebel.memblock.IntArray;
import com.talnolio.xrebel.memblock.LongArray;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.unsafe.MemContext;
import com.talnolio.xrebel.og.flat.newrepr.ClassNameRegistry;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class OGStackSerialized implements Serializable {
  private static final long serialVersionUID = 1L;

  public final IntArray flatObjects;

  public final IntArray parents;
  public final LongArray sizes;

  public final IntArray edgeIndex;
  public final IntArray flatEdges;
  public final String[][] edgeNames;

  public final Object[] primitives;
  public final ClassNameRegistry flatReprs;

  public transient MemManager memManager; // set by hand in readResolve

  public OGStackSerialized(FlatGraph flatGraph) {
    // These fields share the graph's objects rather than copying them, so changes made to the
    // graph before serialization show up here.
    this.flatObjects = flatGraph.flatObjects;

    this.parents = flatGraph.parents;
    this.sizes = flatGraph.sizes;

    this.edgeIndex = flatGraph.edgeIndex;
    this.flatEdges = flatGraph.flatEdges;
    this.edgeNames = flatGraph.edgeNames;
    this.primitives = flatGraph.primitives;
    this.flatReprs = flatGraph.classNames;
  }

  // called after deserialization
  private Object readResolve() throws ObjectStreamException {
    this.memManager = MemContext.get();
    return this;
  }
}
