/*
 * Serializable container for the arrays of a flattened object graph snapshot. The constructor
 * keeps each array reference as passed, without copying, so later changes made by the caller show
 * through the final fields.
 */
package com.talnolio.xrebel.sdk.flatogs;

import java.io.Serializable;

public class FlatObjectGraphSnapshot implements Serializable {
  private static final long serialVersionUID = 1L;
 
  public final Object[] objects;
  public final int[] parents;
  public final long[] sizes;
  
  public final int[][] edges;
  public final String[][] edgeNames;

  public final Object[] primitives;

  public FlatObjectGraphSnapshot(Object[] objects, int[] parents, long[] sizes, int[][] edges, String[][] edgeNames, Object[] primitives) {
    this.objects = objects;
    this.parents = parents;
    this.sizes = sizes;
    this.edges = edges;
    this.edgeNames = edgeNames;
    this.primitives = primitives;
  }
 
}
