/*
 * Plugin of type JBOSS whose only configuration binds JbossCoreModule as a core module, so the
 * JBoss processors are registered at core initialization.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

/**
 * Plugin for JBoss containers.
 */
public class JbossPlugin extends XRebelPlugin {
    public JbossPlugin() {
        super(XRebelPluginType.JBOSS);
    }

    @Override
    protected void configure() {
        bindCoreModule().to(JbossCoreModule.class);
    }
}
