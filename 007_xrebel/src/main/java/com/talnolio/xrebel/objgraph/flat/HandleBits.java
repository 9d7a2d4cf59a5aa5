package com.talnolio.xrebel.objgraph.flat;

public class HandleBits {

  /** the two upper tag bits of an edge value */
  public static int tagOf(int edgeIndex) {
    // Bits 31 and 30 carry the tag; the remaining bits carry the index.
    return edgeIndex & 0xc0000000;
  }

  /** true when the upper two bits are 00 (object reference) */
  public static boolean isObjectRef(int edgeIndex) {
    return (edgeIndex & 0xc0000000) == 0;
  }

  /** true when the upper two bits are 01 (handle reference) */
  public static boolean isHandleRef(int edgeIndex) {
    return (edgeIndex & 0xc0000000) == 1073741824;
  }

  /** true for the negative special values, -1 and below */
  public static boolean isSpecial(int edgeIndex) {
    // Negative values have bit 31 set, so they are never object references.
    return edgeIndex <= -1;
  }

  /** true for -1, the "not found" value */
  public static boolean isNone(int edgeIndex) {
    return edgeIndex == -1;
  }

  /** flip the handle tag bit */
  public static int toggleTag(int edgeIndex) {
    // XOR with bit 30 adds the handle tag to an untagged value and removes it from a tagged one.
    return edgeIndex ^ 0x40000000;
  }

  /** set the handle tag bit */
  public static int addTag(int edgeIndex) {
    return edgeIndex | 0x40000000;
  }

}
