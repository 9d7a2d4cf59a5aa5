/*
 * Describes the MongoDB module: it passes the bundled jar path and plugin class name to
 * BaseModuleStub, and activates only where com.mongodb.util.JSONSerializers is found as a
 * resource.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBModule;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;

public class MongoDBModuleStub extends BaseModuleStub<MongoDBModule> {

  public MongoDBModuleStub(MongoDBModule module) {
    super(module,
        "com/talnolio/xrebel/modules/xr-mongodb-dependent.jar",
        "com.talnolio.xrebel.io.mongodb.MongoDBPlugin");
  }

  @Override
  public boolean shouldActivateIn(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    return classResourceSource.hasResource("com.mongodb.util.JSONSerializers");
  }

}
