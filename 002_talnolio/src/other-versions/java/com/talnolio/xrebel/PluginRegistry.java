/*
 * Resolves the enabled state of every plugin and sub-plugin once, at construction, into a
 * name-keyed map that later lookups read without recomputing. A plugin is enabled only when both
 * its xrebel.module.<name> property, which defaults to its own metadata flag, and the user
 * settings allow it; sub-plugins also require their parent. A single shared instance is created by
 * initialize, later calls are ignored, and getInstance returns null until then.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginMetadata;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PluginRegistry implements PluginEnablementChecker {
  private static PluginRegistry instance = null;

  final Map<String, XRebelPluginMetadata> metadataByName = new HashMap<String, XRebelPluginMetadata>(100);

  PluginRegistry(PropertySourceReader properties, List<XRebelPlugin> allPlugins, UserSettings userSettings) {
    for (XRebelPlugin module : allPlugins) {
      boolean mainModuleEnabled = resolveEnabled(properties, module.defaultMetadata, true, userSettings);
      // sub plugins can only be enabled if the main plugin is enabled
      for (XRebelPluginMetadata subModuleMetadata : module.subPlugins) {
        resolveEnabled(properties, subModuleMetadata, mainModuleEnabled, userSettings);
      }
    }
  }

  public static PluginRegistry getInstance() {
    return instance;
  }

  public static void initialize(PropertySourceReader properties, List<XRebelPlugin> allPlugins, UserSettings userSettings) {
    if (PluginRegistry.instance == null) {
      PluginRegistry.instance = new PluginRegistry(properties, allPlugins, userSettings);
    }
  }

  private boolean resolveEnabled(
      PropertySourceReader properties, XRebelPluginMetadata metadata, boolean parentEnabled, UserSettings userSettings) {

    String name = metadata.name;
    // Short-circuits on a disabled parent, so neither the property nor the user settings are read,
    // yet the sub-plugin is still recorded as disabled. For example, plugin foo with no property,
    // a default of true and settings that allow it resolves to true.
    boolean enabled = parentEnabled && 
        properties.getBooleanOrDefault("xrebel.module." + name, metadata.isEnabled) &&
        userSettings.isModuleEnabled(name);
    
    // A name seen twice keeps the later entry.
    metadataByName.put(name, new XRebelPluginMetadata(name, enabled, metadata.canBeDisabledByConfiguration));
    return enabled;
  }

  @Override
  public boolean isEnabled(XRebelPluginType pluginType) { return isEnabled(pluginType.pluginName); }

  @Override
  public boolean isEnabled(String pluginName) {
    XRebelPluginMetadata metadata = metadataByName.get(pluginName);
    // Names that were never resolved count as disabled.
    return (metadata != null) ? metadata.isEnabled : false;
  }
}
