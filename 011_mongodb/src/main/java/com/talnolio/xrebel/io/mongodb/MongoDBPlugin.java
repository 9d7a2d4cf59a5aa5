/*
 * Registers a shell-mode JSON serializer with the MongoDB core module when the plug-in is
 * initialized. The serializer is keyed by the parent of this class's own class loader.
 */
package com.talnolio.xrebel.io.mongodb;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.mongodb.shellmode.ShellModeJSONSerializer;
import com.talnolio.xrebel.modules.sdk.DependentModule;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBModule;

public class MongoDBPlugin implements DependentModule<MongoDBModule> {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  @Override
  public void initialize(MongoDBModule coreModule) {
    // The parent loader, not this class's own loader, is the key given to addSerializer, and both
    // log lines name that same loader.
    ClassLoader cl = getClass().getClassLoader().getParent();
    log.info("Initializing MongoDB Plug-in in " + cl);

    coreModule.addSerializer(cl, new ShellModeJSONSerializer());
    log.info("Set up MongoDB Extended JSON Shell Mode Serializer in " + cl);
  }

}
