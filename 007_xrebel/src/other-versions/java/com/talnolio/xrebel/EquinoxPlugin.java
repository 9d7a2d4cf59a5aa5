/*
 * Plugin of type EQUINOX that only binds EquinoxCoreModule as a core module, which registers the
 * Equinox bytecode processors when it is initialized.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

/**
 * Plugin for Equinox OSGi container.
 */
public class EquinoxPlugin extends XRebelPlugin {
    public EquinoxPlugin() {
        super(XRebelPluginType.EQUINOX);
    }

    @Override
    protected void configure() {
        bindCoreModule().to(EquinoxCoreModule.class);
    }
}
