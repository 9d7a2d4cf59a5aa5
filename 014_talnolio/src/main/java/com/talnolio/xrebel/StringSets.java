package com.talnolio.xrebel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates mutable sets, mostly of names.
 */
public final class StringSets {

  private StringSets() {
  }

  /**
   * The elements are copied and duplicates collapse into one.
   */
  public static <E> HashSet<E> of(E... elements) {
    return new HashSet<E>(Arrays.asList(elements));
  }

  public static <E> HashSet<E> of(Collection<? extends E> elements) {
    return new HashSet<E>(elements);
  }

  public static <E> HashSet<E> setOf(E... elements) {
    return of(elements);
  }

  /**
   * A set backed by the given empty WeakHashMap, which holds its elements weakly.
   */
  @SuppressWarnings("unchecked")
  public static <E> Set<E> newWeakSet(Map<E, ?> backingMap) {
    // The map must be empty, or newSetFromMap throws IllegalArgumentException. The cast is
    // unchecked, and only the map's keys are used.
    return Collections.newSetFromMap((Map<E, Boolean>) backingMap);
  }
}
