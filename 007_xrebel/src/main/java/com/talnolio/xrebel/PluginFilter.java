package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPluginType;

public interface PluginFilter {
  /**
   * Returns whether the given plugin type will be added.
   */
  boolean accepts(XRebelPluginType type);

  /**
   * Returns whether the plugin with full class name {@code className} will be added.
   */
  boolean acceptsName(String className);

}
