package com.talnolio.xrebel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates mutable sets.
 */
public final class SetFactory {

  private SetFactory() {
  }

  public static <E> HashSet<E> newSet() {
    return new HashSet<E>();
  }

  public static <E> HashSet<E> newSet(Collection<? extends E> elements) {
    return new HashSet<E>(elements);
  }

  public static <E> HashSet<E> create() {
    return new HashSet<E>();
  }

  /**
   * A set backed by the given empty map, such as a WeakHashMap for a set of weak references.
   */
  @SuppressWarnings("unchecked")
  public static <E> Set<E> create(Map<E, ?> backingMap) {
    // The map must be empty, or Collections.newSetFromMap throws IllegalArgumentException.
    // Afterwards the map and the set share state, so the map should only be used through the set.
    return Collections.newSetFromMap((Map<E, Boolean>) backingMap);
  }

  /**
   * A set backed by the given empty map.
   */
  public static <E> Set<E> fromMap(Map<E, ?> backingMap) {
    return create(backingMap);
  }

  /**
   * A set backed by the given empty map.
   */
  public static <E> Set<E> newSetFromMap(Map<E, ?> backingMap) {
    return create(backingMap);
  }

  public static <E> HashSet<E> newHashSet(E... elements) {
    // The varargs are copied into a new set, so duplicates collapse to one element.
    return new HashSet<E>(Arrays.asList(elements));
  }

  public static <E> HashSet<E> of(E... elements) {
    return newHashSet(elements);
  }

  public static <E> HashSet<E> setOf(E... elements) {
    return newHashSet(elements);
  }

  public static <E> HashSet<E> asSet(E... elements) {
    return newHashSet(elements);
  }

  public static <E> HashSet<E> copyOf(Collection<? extends E> elements) {
    return new HashSet<E>(elements);
  }
}
