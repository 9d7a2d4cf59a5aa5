package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.PluginBase;
import com.talnolio.xrebel.modules.XRebelPluginType;

/**
 * Plugin entry point that binds the spring-loaded module into the core module.
 */
public class SpringLoadedPlugin extends PluginBase {

  public SpringLoadedPlugin() {
    super(XRebelPluginType.SPRINGLOADED);
  }

  @Override
  protected void configure() {
    bindToCoreModule(SpringLoadedModule.class);
  }
}
