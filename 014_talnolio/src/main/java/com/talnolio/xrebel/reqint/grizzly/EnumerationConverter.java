package com.talnolio.xrebel.reqint.grizzly;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Presents an iterator as an Enumeration, for servlet methods such as getHeaderNames that return
 * one.
 */
public class EnumerationConverter<T> implements Enumeration<T> {

  private final Iterator<T> iterator;

  public EnumerationConverter(Iterator<T> iterator) {
    this.iterator = iterator;
  }

  @Override
  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  @Override
  public T nextElement() {
    // When the iterator is exhausted, whatever it throws reaches the caller, as Enumeration
    // expects.
    return iterator.next();
  }
}
