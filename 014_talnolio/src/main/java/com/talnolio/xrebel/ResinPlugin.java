package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

/**
 * Plugin of type RESIN whose only binding is ResinSystemClassLoaderModule.
 */
public class ResinPlugin extends XRebelPluginModule {

  public ResinPlugin() {
    super(XRebelPluginType.RESIN);
  }

  @Override
  protected void configure() {
    bindToCoreModule(ResinSystemClassLoaderModule.class);
  }

}
