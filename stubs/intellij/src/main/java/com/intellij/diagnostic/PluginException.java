// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.diagnostic;

import com.intellij.openapi.extensions.PluginId;

public class PluginException extends RuntimeException {
    private final PluginId pluginId;
    public PluginException(String message, PluginId pluginId) { super(message); this.pluginId = pluginId; }
    public PluginException(String message, Throwable cause, PluginId pluginId) { super(message, cause); this.pluginId = pluginId; }
    public PluginException(Throwable cause, PluginId pluginId) { super(cause); this.pluginId = pluginId; }
    public PluginId getPluginId() { return pluginId; }
}
