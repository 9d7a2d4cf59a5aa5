/*
 * Holds the resolved on/off state of every plug-in and sub-plug-in, built once from configuration
 * and queried by name.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.conf.PropertySourceReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PluginMetadataRegistry implements PluginEnablement {

    final Map<String, XRebelPluginMetadata> metadataByName = new HashMap<String, XRebelPluginMetadata>(100);

    private static PluginMetadataRegistry instance = null;

    PluginMetadataRegistry(PropertySourceReader reader, List<XRebelPluginModule> pluginModules) {
        for (XRebelPluginModule pluginModule : pluginModules) {
            // A top-level plug-in starts from enabled, and its sub-plug-ins inherit its result. So
            // "xrebel.module.jdbc" set to false disables jdbc and all its sub-plug-ins, whatever
            // their own settings say.
            final boolean enabled = resolveEnabled(reader, pluginModule.defaultMetadata, true);
            for (XRebelPluginMetadata subPluginMetadata : pluginModule.subPlugins) {
                resolveEnabled(reader, subPluginMetadata, enabled);
            }
        }
    }

    public static PluginMetadataRegistry getInstance() {
        return instance;
    }

    public static void initialize(PropertySourceReader reader, List<XRebelPluginModule> pluginModules) {
        // Only the first call builds the registry and later calls are ignored; getInstance returns
        // null until that first call.
        if (instance == null) {
            instance = new PluginMetadataRegistry(reader, pluginModules);
        }
    }

    private boolean resolveEnabled(PropertySourceReader reader, XRebelPluginMetadata metadata, boolean parentEnabled) {
        final String pluginName = metadata.name;
        // Short-circuits: with a disabled parent the property is never read; otherwise it defaults
        // to the plug-in's own enabled flag.
        final boolean enabled = parentEnabled && reader.getBooleanProperty("xrebel.module." + pluginName, metadata.enabled);
        metadataByName.put(pluginName, new XRebelPluginMetadata(pluginName, enabled, metadata.optional));
        return enabled;
    }

    @Override
    public boolean isEnabled(XRebelPluginType pluginType) {
        return isEnabled(pluginType.pluginName);
    }

    @Override
    public boolean isEnabled(String pluginName) {
        XRebelPluginMetadata metadata = metadataByName.get(pluginName);
        // Names that were never registered count as disabled.
        return metadata != null ? metadata.enabled : false;
    }
}
