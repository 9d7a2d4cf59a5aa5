package com.talnolio.xrebel.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of bounded size. Eldest elements exceeding this size are being removed.
 * 
 */
public class BoundedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
  private static final int INITIAL_CAPACITY = 10; 
  private int elementLimit;
  
  public BoundedLinkedHashMap(int elementLimit) {
    // Access order is true, so reads move an entry to the end and eviction drops the least
    // recently used. Initial capacity is at least 10.
    super(elementLimit > INITIAL_CAPACITY ? elementLimit : INITIAL_CAPACITY, 0.75f, true);
    this.elementLimit = elementLimit;
  }
  
  @Override
  protected boolean removeEldestEntry(Map.Entry eldest) {
    // Checked after each insert, so the size never goes above elementLimit.
    return size() > elementLimit;
  }
  
}
