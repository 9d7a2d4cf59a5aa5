package com.talnolio.xrebel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Creates mutable array lists.
 */
public final class ArrayListFactory {

  private ArrayListFactory() {
  }

  public static <E> ArrayList<E> create() {
    return new ArrayList<E>();
  }

  public static <E> ArrayList<E> newList() {
    return new ArrayList<E>();
  }

  public static <E> ArrayList<E> newArrayList(E... elements) {
    return new ArrayList<E>(Arrays.asList(elements));
  }

  public static <E> ArrayList<E> listOf(E... elements) {
    return newArrayList(elements);
  }
}
