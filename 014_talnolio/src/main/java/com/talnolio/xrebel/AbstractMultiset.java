/*
 * Provides a skeletal multiset in which single-element add and remove are funnelled into the
 * count-based add(element, occurrences) and remove(element, occurrences). Those two throw
 * UnsupportedOperationException unless a subclass overrides them. The setCount and bulk operations
 * delegate to Multisets helpers, and elementSet and entrySet are built lazily on first use and
 * then cached. The entry-set view takes its size from distinctElementCount and iterates via
 * entryIterator, and isEmpty, hashCode and toString are all read from that view.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javax.annotation.CheckForNull;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

abstract class AbstractMultiset<E> extends AbstractCollection<E> implements Multiset<E> {
  @CheckForNull private transient Set<E> elementSet;
  @CheckForNull private transient Set<Multiset.Entry<E>> entrySet;

  AbstractMultiset() {}

  @Override
  public boolean isEmpty() {
    // Emptiness is judged by the entry set, so a subclass only has to keep its entry view correct
    // for this to hold.
    return this.entrySet().isEmpty();
  }

  @Override
  public boolean contains(@CheckForNull Object element) {
    return this.count(element) > 0;
  }

  @Override
  public final boolean add(E element) {
    this.add(element, 1);
    // Always true: add(element, 1) either completes or throws, and in the default implementation
    // it throws.
    return true;
  }

  @Override
  public int add(E element, int occurrences) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean remove(@CheckForNull Object element) {
    // Removes a single occurrence; the default count-based remove throws, so a subclass must
    // override it for this to work.
    return this.remove(element, 1) > 0;
  }

  @Override
  public int remove(@CheckForNull Object element, int occurrences) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int setCount(E element, int count) {
    // Both setCount variants are built on top of the count and add/remove operations via
    // Multisets, not on subclass storage directly.
    return Multisets.setCountImpl(this, element, count);
  }

  @Override
  public boolean setCount(E element, int oldCount, int newCount) {
    return Multisets.setCountImpl(this, element, oldCount, newCount);
  }

  @Override
  public final boolean addAll(Collection<? extends E> elementsToAdd) {
    return Multisets.addAllImpl(this, elementsToAdd);
  }

  @Override
  public final boolean removeAll(Collection<?> elementsToRemove) {
    return Multisets.removeAllImpl(this, elementsToRemove);
  }

  @Override
  public final boolean retainAll(Collection<?> elementsToRetain) {
    return Multisets.retainAllImpl(this, elementsToRetain);
  }

  @Override
  public Set<E> elementSet() {
    Set<E> result = this.elementSet;
    if (result == null) {
      // Caches the view so repeated calls return the same object; createElementSet can be
      // overridden to supply a different view.
      this.elementSet = result = this.createElementSet();
    }

    return result;
  }

  Set<E> createElementSet() {
    return new ElementSetView();
  }

  abstract Iterator<E> elementIterator();

  class ElementSetView extends com.talnolio.xrebel.Multisets.ElementSet<E> {
    public ElementSetView() {}

    @Override
    Multiset<E> multiset() {
      return AbstractMultiset.this;
    }

    @Override
    public Iterator<E> iterator() {
      return elementIterator();
    }
  }

  @Override
  public Set<Multiset.Entry<E>> entrySet() {
    Set<Multiset.Entry<E>> result = this.entrySet;
    if (result == null) {
      this.entrySet = result = this.createEntrySet();
    }

    return result;
  }

  class EntrySetView extends com.talnolio.xrebel.Multisets.EntrySet<E> {
    public EntrySetView() {}

    @Override
    Multiset<E> multiset() {
      return AbstractMultiset.this;
    }

    @Override
    public Iterator<Multiset.Entry<E>> iterator() {
      return entryIterator();
    }

    @Override
    public int size() {
      // The entry view's size comes from distinctElementCount rather than from walking
      // entryIterator.
      return distinctElementCount();
    }
  }

  Set<Multiset.Entry<E>> createEntrySet() {
    return new EntrySetView();
  }

  abstract Iterator<Multiset.Entry<E>> entryIterator();

  abstract int distinctElementCount();

  @Override
  public final boolean equals(@CheckForNull Object object) {
    return Multisets.equalsImpl(this, object);
  }

  @Override
  public final int hashCode() {
    // hashCode, equals and toString are final, so subclasses cannot break their agreement with the
    // entry-set view.
    return this.entrySet().hashCode();
  }

  @Override
  public final String toString() {
    return this.entrySet().toString();
  }
}
