/*
 * Walks every entry of a bucket array of linked chains, bucket by bucket and then along each
 * chain, without allowing removal.
 */
package com.talnolio.xrebel.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class LinkedEntryIterator<E extends LinkedNode<E>> implements Iterator {

  public LinkedEntryIterator(E[] buckets) {
    this.buckets = buckets;
    // Positions on the first entry up front, so hasNext is a plain null check; an all-empty array
    // leaves current null.
    advance();
  }

  @Override
  public boolean hasNext() {
    return current != null;
  }

  public E nextEntry() {
    LinkedNode e = current;
    if (e == null) {
      throw new NoSuchElementException();
    }

    // Advances before returning, so the entry handed out is the one found on the previous step.
    advance();
    return (E)e;
  }

  // Moves along the current chain, then on to the next non-empty bucket
  private void advance() {
    if (current != null && current.getNext() != null){
      current = current.getNext();
      return;
    }

    current = null;
    while (index < buckets.length) {
      current = buckets[index++];
      if (current != null) break;
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  private int index = 0;

  private E current;

  private final E[] buckets;

  @Override
  public Object next() {
    return nextEntry();
  }
}
