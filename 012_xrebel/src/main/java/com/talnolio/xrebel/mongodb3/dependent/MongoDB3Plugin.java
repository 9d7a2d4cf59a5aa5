/*
 * Connects the MongoDB 3 plug-in to its core module when it starts up. It registers a MongoDB
 * collector that wraps the core module's IO collector.
 */
package com.talnolio.xrebel.mongodb3.dependent;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.mongodb3.sdk.CollectorRegistry;
import com.talnolio.xrebel.mongodb3.sdk.MongoDB3Module;

public class MongoDB3Plugin implements DependentModule<MongoDB3Module> {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  @Override
  public void initialize(MongoDB3Module coreModule) {
    // The collector is registered under the parent of this plug-in's own class loader, not under
    // the loader that loaded this class.
    ClassLoader cl = this.getClass().getClassLoader().getParent();
    log.info("Initializing MongoDB 3.x Plug-in in " + cl);

    CollectorRegistry.registerCollector(cl, new MongoDBCollectorImpl(coreModule.ioCollector));
  }
}
