/*
 * Plugin module of type GLASSFISH whose configuration binds GlassfishCoreModule, which hooks the
 * WebappClassLoader class.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class GlassfishPlugin extends XRebelPluginModule {

  public GlassfishPlugin() {
    super(XRebelPluginType.GLASSFISH);
  }

  @Override
  protected void configure() {
    bindToCoreModule(GlassfishCoreModule.class);
  }

}
