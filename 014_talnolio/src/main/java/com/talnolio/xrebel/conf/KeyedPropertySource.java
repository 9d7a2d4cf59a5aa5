package com.talnolio.xrebel.conf;

import java.util.Set;

/**
 * A property source that can also list the names it holds.
 */
public interface KeyedPropertySource extends PropertySource {

  /**
   * The names this source holds; look each one up with getProperty.
   */
  Set<String> getKeys();

}
