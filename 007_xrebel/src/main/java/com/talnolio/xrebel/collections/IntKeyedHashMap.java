/*
 * Intrusive hash table keyed by int: stored entries carry their own key and next link, and buckets
 * hold singly linked chains. put always prepends without checking for an existing key. Lookup and
 * removal walk one chain, and the table doubles once count passes the threshold, relinking every
 * entry into the new array.
 */
package com.talnolio.xrebel.collections;

import java.util.Iterator;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class IntKeyedHashMap<E extends IntKeyedHashMap.ChainedEntry> {

  // Returns the head of the chain for hashCode, which may hold other keys, so callers must still
  // compare keys as get does.
  public E firstInBucket(int hashCode) {
    return (E) buckets[indexFor(hashCode, buckets.length)];
  }

  public E get(int key) {
    E e = firstInBucket(key);
    while (e != null) {
      int k = e.key();
      if (k == key) {
        return e;
      }
      e = (E) e.getNext();
    }

    return null;
  }

  // Unlinks only the first entry found with the key, from its predecessor or from the bucket head,
  // and returns it; null if none.
  public E remove(int searchKey) {
    final int index = indexFor(searchKey, buckets.length);
    final ChainedEntry toRemove = (E) buckets[index];
    ChainedEntry prev = null;
    ChainedEntry cur = toRemove;
    while (cur != null) {
      if (cur.key() == searchKey) {
        if (prev != null) {
          prev.setNext(cur.getNext());
        } else {
          buckets[index] = (E) cur.getNext();
        }
        count--;
        return (E) cur;
      }
      prev = cur;
      cur = (E) cur.getNext();
    }
    return null;
  }

  public void put(E e) {
    final int key = e.key();
    final int index = indexFor(key, buckets.length);
    // The entry's own link is overwritten, so one entry object can sit in only one chain at a
    // time.
    e.setNext(buckets[index]);
    buckets[index] = e;
    // Count is compared before the increment: with 1024 buckets and threshold 1024, the 1025th put
    // doubles the table to 2048.
    if (count++ >= threshold) {
      resize(2 * buckets.length);
    }
  }

  private void resize(int newCapacity) {
    final ChainedEntry[] old = buckets;

    final int capacity = old.length;

    // At 2^30 buckets the table stops growing and the threshold is raised so resize is not reached
    // again.
    if (capacity == 1 << 30) {
      this.threshold = Integer.MAX_VALUE;

      return;
    }

    final ChainedEntry[] newTable = new ChainedEntry[newCapacity];

    for (int j = 0; j < old.length; ++j) {
      ChainedEntry e = old[j];

      if (e != null) {
        ChainedEntry next;
        do {
          next = e.getNext();

          final int newIndex = indexFor(e.key(), newCapacity);

          e.setNext(newTable[newIndex]);
          newTable[newIndex] = e;

          e = next;
        } while (e != null);

      }
    }

    this.buckets = newTable;

    this.threshold = (int) (newCapacity * this.loadFactor);
  }

  public IntKeyedHashMap(int capacity) {
    this.threshold = (int) (capacity * this.loadFactor);
    this.buckets = new IntKeyedHashMap.ChainedEntry[capacity];

  }

  private int indexFor(int h, int length) {
    // Subtraction binds tighter than &, so this is -254 * h masked to the length; key 1 in 1024
    // buckets lands at 770. The mask reaches every bucket only for a power-of-two length, which
    // the default and doubling keep.
    return (h << 1) - (h << 8) & (length - 1);
  }

  public IntKeyedHashMap() {
    this(1024);
  }

  public Iterator<E> iterator() {
    return new LinkedEntryIterator<ChainedEntry>(buckets);
  }

  public int size() {
    return this.count;
  }

  // Supplies the key and next link the table relies on; setNext is called by put, remove and
  // resize.
  public static interface ChainedEntry extends LinkedNode<IntKeyedHashMap.ChainedEntry> {

    int key();

    void setNext(Object n);

  }

  transient ChainedEntry[] buckets;

  transient int count = 0;

  int threshold;

  final float loadFactor = 1.0f;

}
