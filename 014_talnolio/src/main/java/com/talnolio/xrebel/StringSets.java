package com.talnolio.xrebel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Creates mutable sets (mostly of names), and holds the Set equals and hashCode contract for set
 * views.
 */
public final class StringSets {

  private StringSets() {
  }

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
    return Collections.newSetFromMap((Map<E, Boolean>) backingMap);
  }

  /**
   * The hash code that {@link Set#hashCode()} specifies: the sum of the elements' hash codes.
   */
  public static int hashCodeImpl(Set<?> set) {
    int hashCode = 0;
    for (Iterator<?> i = set.iterator(); i.hasNext();) {
      Object element = i.next();
      hashCode += element != null ? element.hashCode() : 0;
    }
    return hashCode;
  }

  /**
   * Equality as {@link Set#equals(Object)} specifies: the other object is a set with the same
   * elements.
   */
  public static boolean equalsImpl(Set<?> set, Object object) {
    if (set == object) {
      return true;
    }
    if (!(object instanceof Set)) {
      return false;
    }
    Set<?> other = (Set<?>) object;
    try {
      return set.size() == other.size() && set.containsAll(other);
    } catch (NullPointerException e) {
      return false;
    } catch (ClassCastException e) {
      return false;
    }
  }
}
