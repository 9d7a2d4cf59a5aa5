package com.talnolio.xrebel.objectgraph.flat;

/**
 * How an edge slot of the flat graph is read: -1 is null (or the owner itself), -2 and below is
 * the primitive at index -2 - slot, a plain index is the object first reached through this edge,
 * and an index with the LINK bit is an object first reached elsewhere (shared or cyclic).
 */
public final class ReprTags {
  static final int NULL = -1;
  /**
   * Bit 30: object indices stay below it, and setting it keeps a link positive and apart from NULL
   * and primitives.
   */
  static final int LINK = 0x40000000;

  private ReprTags() {
  }

  public static boolean isHeapRef(int slot) {
    return slot >= 0 && slot < LINK;
  }

  public static boolean isLink(int slot) {
    return slot >= LINK;
  }

  public static boolean isPrimitive(int slot) {
    return slot < NULL;
  }

  /**
   * The object index of a heap reference or a link.
   */
  public static int objectIndex(int slot) {
    return slot & ~LINK;
  }

  static int link(int index) {
    return index | LINK;
  }

  static int primitive(int index) {
    // Maps 0, 1, 2 to -2, -3, -4, all below NULL; primitiveIndex reverses it.
    return -2 - index;
  }

  static int primitiveIndex(int slot) {
    return -2 - slot;
  }
}
