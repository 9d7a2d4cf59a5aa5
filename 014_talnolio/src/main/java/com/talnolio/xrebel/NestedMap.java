package com.talnolio.xrebel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values grouped by tab, then by key: {tab: {key: value}}.
 */
public class NestedMap extends LinkedHashMap<String, Map<String, Object>> {

  private static final long serialVersionUID = 1L;

  /**
   * The inner map for a tab is created on first use, and a repeated key overwrites its value.
   */
  public void putValue(String tab, String key, Object value) {
    Map<String, Object> values = get(tab);
    if (values == null) {
      values = new LinkedHashMap<String, Object>();
      put(tab, values);
    }
    values.put(key, value);
  }

  /**
   * Adds every value of the other map; a key present in both takes the other map's value.
   */
  public void mergeFrom(NestedMap other) {
    // Inner maps are never shared with the other map, but the values themselves are.
    for (Map.Entry<String, Map<String, Object>> tab : other.entrySet()) {
      for (Map.Entry<String, Object> e : tab.getValue().entrySet()) {
        putValue(tab.getKey(), e.getKey(), e.getValue());
      }
    }
  }
}
