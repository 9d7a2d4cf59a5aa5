/*
 * Reports whether a plug-in, given by type or by name, is enabled.
 */
package com.talnolio.xrebel.modules;

public interface PluginEnablement {

    public boolean isEnabled(XRebelPluginType pluginType);

    public boolean isEnabled(String name);

}
