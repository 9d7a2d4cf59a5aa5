/*
 * Contract for one row of a flattened object-graph tree: a name, depth, parent, representation,
 * size, and child references obtained through a value store.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.objgraph.flat.FlatValueStore;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

import java.util.List;

public abstract interface FlatEntry
{
  public abstract String getName();
  
  public abstract int getDepth();
  
  public abstract FlatEntry getParent();
  
  public abstract FlatRepr getRepr();
  
  public abstract long getSize();
  
  public abstract List<EntryRef> getEntries(FlatValueStore store);
  
  public abstract int getChildCount();
}
