/*
 * ClassLoaderModule is bound twice: once as a core module and once for the post-initialization
 * phase, so both its initialize and postInitialize hooks take part. ClassTransformerModule is
 * bound only as a core module.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

/**
 * Binds the class loader registration and bytecode processing core modules.
 */
public class ClassLoaderPlugin extends XRebelPlugin {

    public ClassLoaderPlugin() {
        super(XRebelPluginType.CLASSLOADER_INTEGRATION);
    }

    @Override
    protected void configure() {
        bindCoreModule().to(ClassLoaderModule.class);
        bindCoreModulePostInit().to(ClassLoaderModule.class);
        bindCoreModule().to(ClassTransformerModule.class);
    }
}
