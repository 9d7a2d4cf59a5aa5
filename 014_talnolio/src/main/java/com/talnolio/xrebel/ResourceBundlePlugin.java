/*
 * Plugin module of type RESOURCEBUNDLE whose only binding adds ResourceBundleModule to the core
 * module.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class ResourceBundlePlugin extends XRebelPluginModule {

  public ResourceBundlePlugin() {
    super(XRebelPluginType.RESOURCEBUNDLE);
  }

  @Override
  protected void configure() {
    bindToCoreModule(ResourceBundleModule.class);
  }

}
