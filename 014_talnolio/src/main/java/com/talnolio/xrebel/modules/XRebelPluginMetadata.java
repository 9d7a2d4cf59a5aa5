package com.talnolio.xrebel.modules;

/**
 * Immutable name and flags for one plugin; the registry builds a new instance once it has resolved
 * the enabled flag.
 */
public class XRebelPluginMetadata {

    public final String name;
    public final boolean enabled;
    /**
     * True when configuration may turn the plug-in off (XRebelPluginType.canBeDisabledByConfiguration).
     */
    public final boolean optional;

    public XRebelPluginMetadata(String name, boolean enabled, boolean optional) {
        this.name = name;
        this.enabled = enabled;
        this.optional = optional;
    }

    @Override
    public String toString() {
        // Example: name "jdbc", disabled, optional gives "jdbc(disabled)"; a plug-in that cannot be
        // turned off gives "webui(always-on)".
        return name + (enabled ? "" : "(disabled)") + (optional ? "" : "(always-on)");
    }
}
