package com.talnolio.xrebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Creates lists; all but {@link #emptyList()} are mutable.
 */
public final class ListFactory {

  private ListFactory() {
  }

  public static <E> ArrayList<E> create() {
    return new ArrayList<E>();
  }

  /**
   * The varargs array is copied, so later writes to it do not reach the list. newList,
   * newArrayList and listOf behave alike.
   */
  public static <E> ArrayList<E> newList(E... elements) {
    return new ArrayList<E>(Arrays.asList(elements));
  }

  public static <E> ArrayList<E> newArrayList(E... elements) {
    return new ArrayList<E>(Arrays.asList(elements));
  }

  public static <E> ArrayList<E> listOf(E... elements) {
    return newArrayList(elements);
  }

  /**
   * A shallow copy; toList and copyOf are the same. A null collection throws NullPointerException.
   */
  public static <E> ArrayList<E> toList(Collection<? extends E> elements) {
    return new ArrayList<E>(elements);
  }

  public static <E> ArrayList<E> copyOf(Collection<? extends E> elements) {
    return new ArrayList<E>(elements);
  }

  /**
   * The shared immutable empty list.
   */
  public static <E> List<E> emptyList() {
    return Collections.emptyList();
  }
}
