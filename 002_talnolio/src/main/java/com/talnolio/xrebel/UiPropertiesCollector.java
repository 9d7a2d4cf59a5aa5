package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.PropertySourceReader;

import java.util.Map;

/**
 * Collects the configuration properties relevant to the UI.
 */
public class UiPropertiesCollector {

  private final PropertySourceReader reader;

  public UiPropertiesCollector(PropertySourceReader reader) {
    this.reader = reader;
  }

  /**
   * @return the properties whose keys start with xrebel.ui or xrebel.dev, plus xrebel.sql.format.
   */
  public Map<String, String> collect() {
    Map<String, String> result = MapFactory.newMap();
    for (String key : reader.getPropertyNames()) {
      // xrebel.sql.format is matched exactly, while the other two are prefix matches; for example,
      // "xrebel.uiTheme" also matches.
      if (key.startsWith("xrebel.ui") || key.startsWith("xrebel.dev") || key.equals("xrebel.sql.format")) {
        result.put(key, reader.getString(key));
      }
    }

    return result;
  }
}
