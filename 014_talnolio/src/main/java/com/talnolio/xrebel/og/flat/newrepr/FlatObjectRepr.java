package com.talnolio.xrebel.og.flat.newrepr;

/**
 * A detached copy of one object's record in a flat graph: its class name and flags. Changes reach
 * the graph only when the copy is stored back (FlatGraph.setObject).
 */
public final class FlatObjectRepr {

  private final String className;

  /**
   * 0x100 marks an object whose contents were not walked (excluded or blacklisted).
   */
  public int flags;

  public FlatObjectRepr(String className, int flags) {
    this.className = className;
    this.flags = flags;
  }

  public String getClassName() {
    // The class name is fixed on the copy; setObject writes back the flags only.
    return className;
  }
}
