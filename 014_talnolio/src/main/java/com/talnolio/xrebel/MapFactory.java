package com.talnolio.xrebel;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates mutable maps.
 */
public final class MapFactory {

  private MapFactory() {
  }

  public static <K, V> HashMap<K, V> newMap() {
    return new HashMap<K, V>();
  }

  public static <K, V> HashMap<K, V> create() {
    return new HashMap<K, V>();
  }

  /**
   * An empty map keyed by the constants of the enum type.
   */
  public static <K extends Enum<K>, V> EnumMap<K, V> create(Class<K> keyType) {
    // EnumMap needs the key class up front and rejects null keys.
    return new EnumMap<K, V>(keyType);
  }

  /**
   * A map of one entry.
   */
  public static <K, V> HashMap<K, V> of(K key, V value) {
    HashMap<K, V> map = new HashMap<K, V>();
    map.put(key, value);
    return map;
  }

  /**
   * A shallow copy; the source's iteration order is not kept.
   */
  public static <K, V> HashMap<K, V> copyOf(Map<? extends K, ? extends V> map) {
    return new HashMap<K, V>(map);
  }
}
