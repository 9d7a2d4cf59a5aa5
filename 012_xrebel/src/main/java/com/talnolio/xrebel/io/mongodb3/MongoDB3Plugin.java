/*
 * Registers a MongoDB protocol listener with the MongoDB3Module when the module initializes,
 * wiring the module's shared IO collector into a fresh listener.
 */
package com.talnolio.xrebel.io.mongodb3;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.mongodb3.MongoDB3Module;
import com.talnolio.xrebel.sdk.modules.DependentModule;

/**
 * Entry point - registers the protocol listener in the parent classloader.
 */
public class MongoDB3Plugin implements DependentModule<MongoDB3Module> {

    private static final Logger log = LoggerFactory.getLogger("MongoDB");
    
    @Override
    public void initialize(MongoDB3Module core) {
        // The listener is registered for the parent of this plugin's own classloader, not for the
        // loader that holds this class.
        ClassLoader cl = this.getClass().getClassLoader().getParent();
        log.info("Initializing MongoDB 3.x Plug-in in " + cl);
        core.addProtocolListener(cl, new MongoDBProtocolListenerImpl(core.ioCollector));
    }
}
