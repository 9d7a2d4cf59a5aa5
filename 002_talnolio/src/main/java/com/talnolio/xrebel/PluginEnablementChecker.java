/*
 * Answers whether a plugin is enabled, looked up by type or by name.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPluginType;

public interface PluginEnablementChecker {
  public boolean isEnabled(XRebelPluginType pluginType);
  public boolean isEnabled(String pluginName);
}
