/*
 * Registers the SPRINGLOADED plugin type, binding its core module to SpringLoadedCoreModule, which
 * disables the spring-loaded agent.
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
    bindCoreModule().to(SpringLoadedCoreModule.class);
  }

}
