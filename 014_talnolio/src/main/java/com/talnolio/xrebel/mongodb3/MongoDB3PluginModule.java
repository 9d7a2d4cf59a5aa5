/*
 * Declares the MongoDB3 plugin with metadata from XRebelPluginType.MONGODB3. It registers
 * MongoDB3Module as its core module, along with any init sets it implements.
 */
package com.talnolio.xrebel.mongodb3;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.mongodb3.sdk.MongoDB3Module;

public class MongoDB3PluginModule extends XRebelPluginModule {
  public MongoDB3PluginModule() {
    super(XRebelPluginType.MONGODB3);
  }

  @Override
  protected void configure() {
    bindToCoreModule(MongoDB3Module.class);
  }
}
