/*
 * Contract for tree nodes: a path, a depth, a parent link, a label, a size, and an entry list
 * built with a FlatContext.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.og.flat.FlatContext;
import com.talnolio.xrebel.og.flat.newrepr.FlatRepr;

import java.util.List;

public interface Node {
  String getPath();
  int getDepth();
  Node getParent();
  FlatRepr getLabel();
  long getSize();
  List<NodeEntry> getEntries(FlatContext ctx);
  int getEntryCount();
}
