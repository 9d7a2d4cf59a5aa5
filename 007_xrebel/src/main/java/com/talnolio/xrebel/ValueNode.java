/*
 * A leaf of the flat tree holding one value's representation and size at an index under its parent
 * node. Its name is the parent's name, a slash and the index, and it has no children.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.objgraph.flat.FlatValueStore;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

import java.util.List;

public final class ValueNode
  extends FlatNode
{
  public final int index;
  public final FlatRepr repr;
  /**
   * Not final, so the parent can be reassigned after construction; getName and getParentNode read
   * it on every call.
   */
  public FlatNode parent;
  public final long size;
  
  public ValueNode(int index, FlatNode parent, long size, FlatRepr repr)
  {
    this.index = index;
    this.parent = parent;
    this.size = size;
    this.repr = repr;
  }
  
  @Override
  public String getName()
  {
    return parent.getName() + "/" + index;
  }
  
  @Override
  public FlatRepr getRepr() {
    return repr;
  }
  
  @Override
  public List<EntryRef> getEntries(FlatValueStore store)
  {
    // Leaves return null rather than an empty list, so callers must check before iterating.
    return null;
  }
  
  @Override
  public long getSize()
  {
    return size;
  }
  
  @Override
  public FlatNode getParentNode()
  {
    return parent;
  }
  
  @Override
  public int getChildCount()
  {
    return 0;
  }

  @Override
  public FlatEntry getParent()
  {
    return getParentNode();
  }
}
