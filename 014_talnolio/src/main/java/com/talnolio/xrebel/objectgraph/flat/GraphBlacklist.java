package com.talnolio.xrebel.objectgraph.flat;

/**
 * The sizes of the last walk, handed from one snapshot to the next so the next walk starts with
 * arrays big enough for it.
 */
public final class GraphBlacklist {

  /**
   * Starting sizes when there is no earlier walk: 1024 objects, 4096 edges, 1024 primitives.
   */
  public static final GraphBlacklist DEFAULT = new GraphBlacklist(1024, 4096, 1024);

  final int objectCapacity;
  final int edgeCapacity;
  final int primitiveCapacity;

  GraphBlacklist(int objectCapacity, int edgeCapacity, int primitiveCapacity) {
    // at least 16 each, so an empty walk still leaves usable sizes
    this.objectCapacity = Math.max(16, objectCapacity);
    this.edgeCapacity = Math.max(16, edgeCapacity);
    this.primitiveCapacity = Math.max(16, primitiveCapacity);
  }
}
