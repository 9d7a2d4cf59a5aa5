/*
 * Immutable reference to one child entry: the owning parent, the child's position in it, its
 * display name and its size.
 */
package com.talnolio.xrebel;

public class EntryRef
{
  public final FlatEntry parent;
  public final int index;
  public final String name;
  public final long size;
  
  public EntryRef(FlatEntry parent, String name, long size, int index)
  {
    this.parent = parent;
    this.name = name;
    this.size = size;
    this.index = index;
  }
}
