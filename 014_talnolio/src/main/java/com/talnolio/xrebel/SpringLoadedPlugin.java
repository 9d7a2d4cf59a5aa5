/*
 * Declares the plugin module for the SPRINGLOADED plugin type and binds SpringLoadedModule as its
 * core module.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class SpringLoadedPlugin extends XRebelPluginModule {

  public SpringLoadedPlugin() {
    super(XRebelPluginType.SPRINGLOADED);
  }

  @Override
  protected void configure() {
    bindToCoreModule(SpringLoadedModule.class);
  }
}
