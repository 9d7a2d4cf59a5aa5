package com.talnolio.xrebel.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps at most a fixed number of entries; putting one more drops the oldest.
 */
public class BoundedCache<V> {

  public static class CacheEntry {
    public final Object value;

    CacheEntry(Object value) {
      this.value = value;
    }
  }

  private final Map<Object, V> entries;

  public BoundedCache(final int maxSize) {
    this.entries = new LinkedHashMap<Object, V>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Object, V> eldest) {
        // Checked after each insert, so at most maxSize entries remain; insertion order makes the
        // first key put the one dropped.
        return size() > maxSize;
      }
    };
  }

  public V get(Object key) {
    return entries.get(key);
  }

  public void put(Object key, V value) {
    // Putting an existing key again replaces its value without making it newer.
    entries.put(key, value);
  }

  public Iterator<CacheEntry> iterator() {
    List<CacheEntry> snapshot = new ArrayList<CacheEntry>(entries.size());
    for (V value : entries.values()) {
      snapshot.add(new CacheEntry(value));
    }
    return snapshot.iterator();
  }
}
