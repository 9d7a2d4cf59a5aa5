/*
 * Hash map from object keys to int values, built like the long-keyed map. Entries are prepended to
 * bucket chains, lookups compare keys with equals, and the table doubles past its threshold up to
 * 2^30 buckets. put does not replace an existing key.
 */
package com.talnolio.xrebel.collections;

import java.util.Iterator;

public final class ObjectToIntMap implements Iterable<ObjectToIntMap.Entry> {

  transient Entry[] buckets;

  transient int count = 0;

  int threshold;

  final float loadFactor = 1.0f;

  public ObjectToIntMap() {
    this(1024);
  }

  public ObjectToIntMap(int capacity) {
    this.threshold = (int) (capacity * this.loadFactor);
    this.buckets = new ObjectToIntMap.Entry[capacity];

  }

  @Override
  public Iterator<ObjectToIntMap.Entry> iterator() {
    return new LinkedEntryIterator<ObjectToIntMap.Entry>(buckets);
  }

  private int indexFor(Object key, int length) {
    // key.hashCode() is called directly, so null keys can be neither stored nor looked up; the
    // hash is mixed as (h << 1) - (h << 8) and masked, e.g. 1 gives 770 in 1024 buckets.
    int hashCode = key.hashCode();
    return (hashCode << 1) - (hashCode << 8) & (length - 1);
  }

  private ObjectToIntMap.Entry bucket(Object k) {
    return buckets[indexFor(k, buckets.length)];
  }

  // Returns -1 when the key is absent
  public int get(Object key) {
    // Keys are compared with equals, so a key's equals and hashCode must agree; a stored value of
    // -1 reads the same as a missing key.
    for (ObjectToIntMap.Entry e = bucket(key); e != null; e = e.next) {
      if (e.key.equals(key)) {
        return e.value;
      }
    }

    return -1;
  }

  public void put(Object key, int value) {
    final int index = indexFor(key, buckets.length);
    this.buckets[index] = new ObjectToIntMap.Entry(key, value, buckets[index]);
    // Growth is checked after the insert using the count before it: the 1025th put into 1024
    // buckets doubles the table.
    if (count++ >= threshold) {
      resize(2 * buckets.length);
    }
  }

  private void resize(int newCapacity) {
    ObjectToIntMap.Entry[] buckets = this.buckets;

    final int capacity = buckets.length;

    if (capacity == 1073741824) {
      this.threshold = Integer.MAX_VALUE;

      return;
    }

    ObjectToIntMap.Entry[] newTable = new ObjectToIntMap.Entry[newCapacity];
    for (int j = 0; j < buckets.length; ++j) {
      ObjectToIntMap.Entry e = buckets[j];
      if (e != null) {
        ObjectToIntMap.Entry next;
        do {
          next = e.next;

          // Each key's hashCode is called again to place it in the larger table.
          final int newIndex = indexFor(e.key, newCapacity);

          e.next = newTable[newIndex];
          newTable[newIndex] = e;

          e = next;
        } while (e != null);

      }
    }

    this.buckets = newTable;

    this.threshold = (int) (newCapacity * this.loadFactor);
  }

  public static final class Entry implements LinkedNode<ObjectToIntMap.Entry> {

    public final int value;

    /**
     * Only next is mutable, since resize relinks entries instead of copying them.
     */
    public Entry next;

    public final Object key;

    public Entry(Object key, int v, ObjectToIntMap.Entry n) {
      this.key = key;
      this.value = v;
      this.next = n;
    }

    @Override
    public ObjectToIntMap.Entry getNext() {
      return next;
    }
  }

}
