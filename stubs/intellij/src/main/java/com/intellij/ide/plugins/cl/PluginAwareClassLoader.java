// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.ide.plugins.cl;

import com.intellij.ide.plugins.IdeaPluginDescriptor;

public interface PluginAwareClassLoader {
    IdeaPluginDescriptor getPluginDescriptor();
}
