// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The plug-ins installed in the stand-in host: those read from the class path (IdeaPluginDescriptorImpl) and those the host registers. */
public final class PluginManagerCore {
    private static final Map<PluginId, IdeaPluginDescriptor> PLUGINS = new ConcurrentHashMap<>();
    private PluginManagerCore() {}
    public static boolean isPluginInstalled(PluginId id) { IdeaPluginDescriptorImpl.getLoadedPlugins(); return PLUGINS.containsKey(id); }
    public static IdeaPluginDescriptor getPlugin(PluginId id) { IdeaPluginDescriptorImpl.getLoadedPlugins(); return id == null ? null : PLUGINS.get(id); }
    public static void registerPlugin(IdeaPluginDescriptor descriptor) { PLUGINS.put(descriptor.getPluginId(), descriptor); }
}
