/*
 * A representation that points at another object of the flat graph by index. resolve asks the
 * graph for the object representation at targetIndex on each call, and isEager reports false.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.objgraph.flat.FlatGraph;
import com.talnolio.xrebel.og.flat.newrepr.FlatObjectRepr;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

public final class LinkRepr
  implements FlatRepr
{
  private final FlatGraph store;
  public final int targetIndex;
  
  public LinkRepr(FlatGraph store, int targetIndex)
  {
    this.store = store;
    this.targetIndex = targetIndex;
  }
  
  public FlatObjectRepr resolve() {
    return store.getRepr(targetIndex);
  }
  
  @Override
  public String toString()
  {
    return "Link [target=" + targetIndex + "]";
  }
  
  @Override
  public boolean isEager()
  {
    return false;
  }
}
