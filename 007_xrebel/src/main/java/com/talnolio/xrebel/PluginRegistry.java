/*
 * Holds an enabled flag for each plugin name, built once from the plugin list and the
 * configuration, and answers PluginFilter queries. Each top-level plugin is registered before its
 * sub-plugins, and its result gates them. initialize builds the registry only on its first call;
 * getInstance returns null until then.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginMetadata;
import com.talnolio.xrebel.sdk.XRebelPluginType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PluginRegistry
  implements PluginFilter
{
  private static PluginRegistry instance = null;
  final Map<String, XRebelPluginMetadata> pluginMetadata;

  PluginRegistry(PropertySourceReader propertySourceReader, List<XRebelPlugin> xRebelPlugins)
  {
    this.pluginMetadata = new HashMap(100);

    for (XRebelPlugin xRebelPlugin : xRebelPlugins) {
      // Top-level plugins pass true, so their configuration is always read; a disabled parent
      // disables all of its sub-plugins.
      boolean parentEnabled = registerMetadata(propertySourceReader, xRebelPlugin.defaultMetadata, true);
      for (XRebelPluginMetadata metadata : xRebelPlugin.subPlugins)
        registerMetadata(propertySourceReader, metadata, parentEnabled);
    }
  }

  public static PluginRegistry getInstance()
  {
    return instance;
  }

  public static void initialize(PropertySourceReader propertySourceReader, List<XRebelPlugin> xRebelPlugins) {
    if (instance == null)
      instance = new PluginRegistry(propertySourceReader, xRebelPlugins);
  }

  private boolean registerMetadata(PropertySourceReader propertySourceReader, XRebelPluginMetadata metadata, boolean parentEnabled)
  {
    String name = metadata.name;
    boolean enabled = parentEnabled;
    // The key "xrebel.module.<name>" is read only when the parent is enabled, and the plugin's own
    // default applies when the key is unset. A sub-plugin of a disabled parent is stored as
    // disabled without any lookup. A repeated name overwrites the earlier entry.
    if (parentEnabled)
    {
      enabled = propertySourceReader.getBoolean("xrebel.module." + name, metadata.isEnabled);
    }

    // canBeDisabledByConfiguration is carried over unchanged; enabled comes from the lookup above
    // regardless of it.
    this.pluginMetadata.put(name, new XRebelPluginMetadata(name, enabled, metadata.canBeDisabledByConfiguration));
    return enabled;
  }

  @Override
  public boolean accepts(XRebelPluginType pluginType) {
    return acceptsName(pluginType.pluginName);
  }

  @Override
  public boolean acceptsName(String pluginName)
  {
    XRebelPluginMetadata sqlPlugin = this.pluginMetadata.get(pluginName);
    // Names never registered are rejected.
    return sqlPlugin != null ? sqlPlugin.isEnabled : false;
  }
}
