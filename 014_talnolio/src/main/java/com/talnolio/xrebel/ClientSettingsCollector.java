/*
 * Copies into a new map, on each call, only some of the reader's properties: those whose names
 * start with the ui, dev, max_log or async wait-timeout prefixes, plus the single exact sql format
 * key.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.PropertySourceReader;

import java.util.Map;

public class ClientSettingsCollector {

  private final PropertySourceReader reader;

  public ClientSettingsCollector(PropertySourceReader reader) {
    this.reader = reader;
  }

  public Map<String, String> collectClientSettings() {
    Map<String, String> settings = MapFactory.newMap();

    for (String propertyName : reader.getPropertyNames()) {
      // Prefix tests also admit longer names: for example "xrebel.uiTheme" matches "xrebel.ui".
      // Only "xrebel.sql.format" must match exactly.
      if (propertyName.startsWith("xrebel.ui") ||
          propertyName.startsWith("xrebel.dev") ||
          propertyName.equals("xrebel.sql.format") ||
          propertyName.startsWith("xrebel.max_log") ||
          propertyName.startsWith("xrebel.async.wait_timeout")) {
        settings.put(propertyName, reader.getProperty(propertyName));
      }
    }
    return settings;
  }

}
