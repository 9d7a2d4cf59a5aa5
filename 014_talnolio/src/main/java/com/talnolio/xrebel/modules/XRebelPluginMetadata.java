package com.talnolio.xrebel.modules;

/**
 * Immutable name and flags for one plugin; the registry builds a new instance once it has resolved
 * the enabled flag.
 */
public class XRebelPluginMetadata {

    public final String name;
    public final boolean enabled;
    public final boolean alwaysOn;

    public XRebelPluginMetadata(String name, boolean enabled, boolean alwaysOn) {
        this.name = name;
        this.enabled = enabled;
        this.alwaysOn = alwaysOn;
    }

    @Override
    public String toString() {
        // Example: name "jdbc", disabled, not always-on gives "jdbc(disabled)".
        return name + (enabled ? "" : "(disabled)") + (alwaysOn ? "(always-on)" : "");
    }
}
