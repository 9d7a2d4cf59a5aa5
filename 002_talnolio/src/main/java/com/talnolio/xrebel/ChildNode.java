/*
 * A leaf node in the node tree that holds a fixed index, size and label, and builds its path from
 * its parent's path.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.og.flat.FlatContext;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

import java.util.List;

public final class ChildNode extends AbstractNode {
  public final int index;
  public AbstractNode parent;
  public final long size;
  public final FlatRepr label;

  public ChildNode(int index, AbstractNode parent, long size, FlatRepr label) {
    this.index = index;
    this.parent = parent;
    this.size = size;
    this.label = label;
  }

  @Override
  public String getPath() {
    // Example: a parent path "/root" and index 3 give "/root/3"; the parent must be non-null here.
    return parent.getPath() + "/" + index;
  }

  @Override
  public FlatRepr getLabel() {
    return label;
  }
  
  /**
   * This node has no entries: getEntries returns null and getEntryCount returns 0.
   */
  public List<NodeEntry> getEntries(FlatContext ctx) {
    return null;
  }

  @Override
  public long getSize() {
    return size;
  }


  public AbstractNode getParentNode() {
    return parent;
  }

  public int getEntryCount() {
    return 0;
  }

}
