package com.talnolio.xrebel;

/**
 * Decides whether a walk over an object graph may enter an object.
 */
public interface ReferenceFilter {

  /**
   * Called for each object the walk meets; false keeps the walk out of it.
   */
  boolean shouldTrace(Object o);
}
