/*
 * Guice wiring for the MongoDB plugin type: binds the module, registers it as a core module, and
 * binds the query builder and the collector.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class MongoDBPlugin extends XRebelPluginModule {

  public MongoDBPlugin() {
    super(XRebelPluginType.MONGODB);
  }

  @Override
  protected void configure() {
    // the MongoDB module
    bind(MongoDBModule.class);
    bindToCoreModule(MongoDBModule.class);

    // other dependencies
    bind(IOQueryBuilder.class);
    bind(MongoDBCollector.class);
  }
}
