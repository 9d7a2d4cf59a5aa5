/*
 * Declares a SPRINGLOADED-typed plugin whose configure binds the core module to
 * SpringLoadedDisableModule, where the disabling happens.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class SpringLoadedPlugin extends XRebelPlugin {

  public SpringLoadedPlugin() {
    super(XRebelPluginType.SPRINGLOADED);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(SpringLoadedDisableModule.class);
  }

}
