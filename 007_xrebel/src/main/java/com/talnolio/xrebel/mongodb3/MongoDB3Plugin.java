/*
 * Plugin registered under the MONGODB3 type whose configure step binds the core module slot to
 * MongoDB3Module, which performs the instrumentation setup.
 */
package com.talnolio.xrebel.mongodb3;

import com.talnolio.xrebel.mongodb3.sdk.MongoDB3Module;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class MongoDB3Plugin extends XRebelPlugin {

  public MongoDB3Plugin() {
    super(XRebelPluginType.MONGODB3);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(MongoDB3Module.class);
  }

}
