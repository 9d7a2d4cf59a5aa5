package com.talnolio.xrebel;

/**
 * Entry that has a node as parent.
 */
public abstract class FlatNode
  implements FlatEntry
{
  public abstract FlatNode getParentNode();
  
  // number of entries on the path from this node up to the root, this one included
  @Override
  public int getDepth()
  {
    // Counts this node and each ancestor: a root gives 1, its child 2.
    FlatEntry n = this; int depth = 0;
    do {
      n = n.getParent();
      depth++;
    } while (n != null);
    return depth;
  }
  
  @Override
  public FlatEntry getParent()
  {
    return getParentNode();
  }
}
