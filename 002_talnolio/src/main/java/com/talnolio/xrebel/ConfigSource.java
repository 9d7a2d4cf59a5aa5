/*
 * Supplies configuration as string pairs, and EMPTY is a source that always yields an empty map.
 */
package com.talnolio.xrebel;

import java.util.Collections;
import java.util.Map;

public interface ConfigSource {
  Map<String, String> getValues();

  ConfigSource EMPTY = new ConfigSource() {
    @Override
    public Map<String, String> getValues() {
      return Collections.emptyMap();
    }
  };
}
