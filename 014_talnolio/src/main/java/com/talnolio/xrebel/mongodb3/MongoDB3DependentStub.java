/*
 * Stub that ties the dependent MongoDB plugin jar and its entry class to the MongoDB3Module core.
 * It activates only for class sources that contain a MongoDB driver protocol class.
 */
package com.talnolio.xrebel.mongodb3;

import com.talnolio.xrebel.modules.ClassResourceSource;
import com.talnolio.xrebel.mongodb3.sdk.MongoDB3Module;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;

public class MongoDB3DependentStub extends BaseModuleStub<MongoDB3Module> {
  public MongoDB3DependentStub(MongoDB3Module core) {
    super(core,
      "com/talnolio/xrebel/modules/xr-mongodb3-dependent.jar",
      "com.talnolio.xrebel.mongodb3.dependent.MongoDB3Plugin");
  }

  @Override
  public boolean shouldActivateIn(ClassLoader cl, ClassResourceSource source) {
    // True if any one of the three protocol class names is present.
    return source.hasResource("com.mongodb.connection.Protocol")
        || source.hasResource("com.mongodb.connection.LegacyProtocol")
        || source.hasResource("com.mongodb.internal.connection.LegacyProtocol");
  }
}
