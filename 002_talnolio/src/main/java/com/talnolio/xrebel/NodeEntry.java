/*
 * Immutable record for one entry of a node; the constructor takes the name and size before the
 * index.
 */
package com.talnolio.xrebel;

public class NodeEntry {
  public final Node node;
  public final int index;
  public final String name;
  public final long size;
  
  public NodeEntry(Node node, String name, long size, int index) {
    this.node = node;
    this.name = name;
    this.size = size;
    this.index = index;
  }
}
