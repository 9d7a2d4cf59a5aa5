package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

import java.util.Collections;
import java.util.Map;

/**
 * Properties added to every license event that LicenseStore reports. This installation configures
 * none.
 */
@Singleton
public class ExtraPropertiesProvider {

  public Map<String, Object> getProperties() {
    // The map is immutable; putting into it throws UnsupportedOperationException.
    return Collections.emptyMap();
  }
}
