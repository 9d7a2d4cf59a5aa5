/*
 * Gathers UI-facing settings: every property whose key starts with xrebel.ui or xrebel.dev, plus
 * xrebel.sql.format, mapped to its string value. The prefixes lack a trailing dot, so a key such
 * as xrebel.uiTheme matches as well.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.PropertySourceReader;

import java.util.Map;

public class DevUiSettings {
  private final PropertySourceReader reader;

  public DevUiSettings(PropertySourceReader reader) {
    this.reader = reader;
  }

  public Map<String,String> getDevSettings() {
    Map<String, String> result = MapFactory.newMap();
    for(String key : reader.getPropertyNames()) {
      if (key.startsWith("xrebel.ui") || key.startsWith("xrebel.dev") ||key.equals("xrebel.sql.format")) {
        result.put(key, reader.getString(key));
      }
    }
    return result;
  }

  
}
