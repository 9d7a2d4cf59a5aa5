/*
 * Hash map from primitive long keys to values, with chained Entry nodes prepended to buckets and a
 * table that doubles once the entry count passes the threshold. put never looks for an existing
 * key, so repeated keys add more entries, and get returns the first match in the chain. Iteration
 * goes through LinkedEntryIterator, and values copies all values into a list.
 */
package com.talnolio.xrebel.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class LongToObjectMap<V> implements Iterable<LongToObjectMap.Entry<V>> {

  transient Entry<V>[] buckets;

  transient int count = 0;

  int threshold;

  final float loadFactor = 1.0f;

  public LongToObjectMap() {
    this(1024);
  }

  public LongToObjectMap(int capacity) {
    this.threshold = (int) (capacity * this.loadFactor);
    this.buckets = new LongToObjectMap.Entry[capacity];

  }

  @Override
  public Iterator<LongToObjectMap.Entry<V>> iterator() {
    return new LinkedEntryIterator<Entry<V>>(buckets);
  }

  // Folds the key to an int, mixes it and masks it to the table length
  private int indexFor(long key, int length) {
    // Example: keys 1 and 1L<<32 both fold to 1 and then land in bucket 770 of 1024, since -254
    // masked with 1023 is 770.
    int h = (int) (key ^ (key >>> 32));
    return ((h << 1) - (h << 8)) & (length - 1);
  }

  public int size() {
    return this.count;
  }

  private LongToObjectMap.Entry<V> bucket(long k) {
    return buckets[indexFor(k, buckets.length)];
  }

  public V get(long key) {
    // Only the chain for the key's bucket is searched; a null result means either no entry or a
    // stored null value.
    for (LongToObjectMap.Entry<V> e = bucket(key); e != null; e = e.next) {
      if (e.key == key) {
        return e.value;
      }
    }

    return null;
  }

  public void put(long key, V value) {
    final int index = indexFor(key, buckets.length);
    this.buckets[index] = new LongToObjectMap.Entry<V>(key, value, buckets[index]);
    // The old count is compared, so the first resize from 1024 buckets happens on the 1025th put.
    if (count++ >= threshold) {
      resize(2 * buckets.length);
    }
  }

  private void resize(int newCapacity) {
    LongToObjectMap.Entry<V>[] buckets = this.buckets;

    final int capacity = buckets.length;

    // 1073741824 is 2^30; at that size the table is left as is and the threshold is set so no
    // further resize is attempted.
    if (capacity == 1073741824) {
      this.threshold = Integer.MAX_VALUE;

      return;
    }

    LongToObjectMap.Entry[] newTable = new LongToObjectMap.Entry[newCapacity];
    for (int j = 0; j < buckets.length; ++j) {
      LongToObjectMap.Entry<V> e = buckets[j];
      if (e != null) {
        LongToObjectMap.Entry<V> next;
        do {
          next = e.next;

          final int newIndex = indexFor(e.key, newCapacity);

          // Entries are relinked in place rather than copied, and the index is recomputed with the
          // new length because the mask changes.
          e.next = newTable[newIndex];
          newTable[newIndex] = e;

          e = next;
        } while (e != null);

      }
    }

    this.buckets = newTable;

    this.threshold = (int) (newCapacity * this.loadFactor);
  }

  public static final class Entry<V> implements LinkedNode<LongToObjectMap.Entry<V>> {

    public final long key;

    public final V value;

    /**
     * Mutable because resize relinks chains; key and value stay fixed.
     */
    public LongToObjectMap.Entry<V> next;

    public Entry(long key, V value, LongToObjectMap.Entry<V> next) {
      this.key = key;
      this.value = value;
      this.next = next;
    }

    @Override
    public LongToObjectMap.Entry<V> getNext() {
      return next;
    }
  }

  public Collection<V> values() {
    // Sized from count and filled bucket by bucket, so the order follows the table, not insertion.
    final ArrayList<V> values = new ArrayList<V>(count);
    final LongToObjectMap.Entry<V>[] buckets = this.buckets;
    for (int i = 0; i < buckets.length; i++) {
      LongToObjectMap.Entry<V> e = buckets[i];
      while (e != null) {
        values.add(e.value);
        e = e.next;
      }
    }
    return values;
  }

}
