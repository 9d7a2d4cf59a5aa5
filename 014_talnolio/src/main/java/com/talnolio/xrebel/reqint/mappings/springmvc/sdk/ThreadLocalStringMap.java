/*
 * Collects string key/value pairs separately per thread, with each thread starting from its own
 * empty HashMap. removeAll hands back the thread's map and detaches it, so the next add starts a
 * fresh map.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.sdk;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalStringMap {

  private final ThreadLocal<Map<String, String>> map = new ThreadLocal<Map<String, String>>() {

    @Override
    protected Map<String, String> initialValue() {
      return new HashMap<String, String>(2);
    }

  };

  public void add(String key, String value) {
    map.get().put(key, value);
  }

  public Map<String, String> removeAll() {
    Map<String, String> result = map.get();
    map.remove();
    return result;
  }

  /**
   * discards the mappings collected for the current thread
   */
  public void clear() {
    map.remove();
  }

}
