/*
 * Calls PluginManagerCore.getPlugin(PluginId) through reflection instead of linking to it
 * directly. The Method is looked up once, when the class initializes. If it is missing, class
 * initialization fails with IllegalStateException, and any later invocation failure is rethrown as
 * an unchecked RuntimeException.
 */
package com.talnolio.javarebel.idea.plugin.deprecation;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.extensions.PluginId;

import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

@NeededUntil(
  version = TestedIntelliJVersions.IJ_2026_1,
  comment = "PluginManagerCore.getPlugin() is @Internal since 2026.2. Use PluginDetailsService after dropping support for IJ 2026.1"
)
public class PluginManagerCompatibility {

  private static final Method GET_PLUGIN_METHOD;

  static {
    try {
      GET_PLUGIN_METHOD = Class.forName("com.intellij.ide.plugins.PluginManagerCore")
                               .getMethod("getPlugin", PluginId.class);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(
        "PluginManagerCore.getPlugin(PluginId) not found. " +
        "This IntelliJ version may have removed this method. " +
        "JRebel plugin needs to be updated to use PluginDetailsService instead.",
        ex);
    }
  }

  @Nullable
  public static IdeaPluginDescriptor getPlugin(@Nullable PluginId pluginId) {
    try {
      // The method is static, so the receiver is null, and a null pluginId is passed through
      // unchanged.
      return (IdeaPluginDescriptor) GET_PLUGIN_METHOD.invoke(null, pluginId);
    } catch (ReflectiveOperationException ex) {
      throw new RuntimeException("Failed to invoke PluginManagerCore.getPlugin()", ex);
    }
  }
}
