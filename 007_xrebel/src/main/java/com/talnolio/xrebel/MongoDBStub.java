/*
 * Module stub for MongoDB that passes the module, a bundled jar path and a plugin class name to
 * BaseModuleStub.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.io.mongodb.MongoDBModule;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;
import com.talnolio.xrebel.modules.ClassResourceSource;

public class MongoDBStub extends BaseModuleStub<MongoDBModule> {
  public MongoDBStub(MongoDBModule module) {
    super(
        module,
        "com/talnolio/xrebel/modules/xr-mongodb-dependent.jar",
        "com.talnolio.xrebel.io.mongodb.MongoDBPlugin");
  }

  @Override
  public boolean shouldActivateIn(ClassLoader loader, ClassResourceSource resourceSource) {
    // Only the resource lookup decides activation; the class loader argument is not used.
    return
        resourceSource.hasResource("com.mongodb.util.JSONSerializers");
  }
}
