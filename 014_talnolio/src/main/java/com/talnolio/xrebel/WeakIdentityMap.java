/*
 * Map that compares keys by identity and holds them weakly. Each key is wrapped in a WeakKey that
 * is hashed by System.identityHashCode and registered with a shared reference queue. This keeps
 * equal but distinct keys as separate entries and lets a key reachable only through this map be
 * collected. Most operations first call expungeStaleEntries, which drains the queue and drops
 * entries whose keys were cleared. entrySet and keySet return unmodifiable snapshots, while values
 * returns the backing map's own view. putAll throws UnsupportedOperationException.
 */
package com.talnolio.xrebel;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WeakIdentityMap implements Map {

  private final ReferenceQueue referenceQueue = new ReferenceQueue();
  /**
   * Keyed by WeakKey; values are held strongly until their entry is removed.
   */
  private Map map = new HashMap();

  @Override
  public void clear() {
    map.clear();
    expungeStaleEntries();
  }

  @Override
  public boolean containsKey(Object key) {
    expungeStaleEntries();
    // A temporary WeakKey matches only the same object; two separate new String("a") keys never
    // match each other.
    return map.containsKey(new WeakKey(key));
  }

  @Override
  public boolean containsValue(Object value) {
    expungeStaleEntries();
    return map.containsValue(value);
  }

  @Override
  public Set entrySet() {
    expungeStaleEntries();
    Set res = new HashSet();
    for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
      final Entry en = (Entry)i.next();
      // A key cleared after the expunge above shows up as null in the snapshot.
      final Object key = ((WeakKey)en.getKey()).get();
      final Object value = en.getValue();
      res.add(new Map.Entry() {

        @Override
        public Object getKey() {
          return key;
        }

        @Override
        public Object getValue() {
          return value;
        }

        @Override
        public Object setValue(Object value) {
          throw new UnsupportedOperationException();
        }
      });
    }
    return Collections.unmodifiableSet(res);
  }

  @Override
  public Set keySet() {
    expungeStaleEntries();
    Set res = new HashSet();
    for (Iterator i = map.keySet().iterator(); i.hasNext();) {
      res.add(((WeakKey)i.next()).get());
    }
    return Collections.unmodifiableSet(res);
  }

  @Override
  public boolean equals(Object o) {
    // Backing maps compare by WeakKey, that is, by identity of live referents.
    return this.map.equals(((WeakIdentityMap)o).map);
  }

  @Override
  public Object get(Object key) {
    expungeStaleEntries();
    return map.get(new WeakKey(key));
  }

  @Override
  public Object put(Object key, Object value) {
    expungeStaleEntries();
    return map.put(new WeakKey(key), value);
  }

  @Override
  public int hashCode() {
    expungeStaleEntries();
    return map.hashCode();
  }

  @Override
  public boolean isEmpty() {
    expungeStaleEntries();
    return map.isEmpty();
  }

  @Override
  public void putAll(Map t) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object remove(Object key) {
    expungeStaleEntries();
    return map.remove(new WeakKey(key));
  }

  @Override
  public int size() {
    expungeStaleEntries();
    return map.size();
  }

  @Override
  public Collection values() {
    expungeStaleEntries();
    return map.values();
  }

  /**
   * Removal works for cleared keys because the HashMap finds them by the stored hash and by the
   * this == obj check in WeakKey.equals.
   */
  private synchronized void expungeStaleEntries() {
    Reference ref = referenceQueue.poll();
    while (ref != null) {
      WeakKey wr = (WeakKey)ref;
      map.remove(wr);
      ref = referenceQueue.poll();
    }
  }

  class WeakKey extends WeakReference {

    /**
     * Captured at construction so the hash stays stable after the referent is cleared.
     */
    int identityHash;

    WeakKey(Object referent) {
      super(referent, referenceQueue);
      this.identityHash = System.identityHashCode(referent);
    }

    @Override
    public int hashCode() {
      return identityHash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      WeakKey other = (WeakKey)obj;
      // Two cleared keys both return null and therefore compare equal.
      if (this.get() == other.get()) {
        return true;
      }
      return false;
    }
  }
}
