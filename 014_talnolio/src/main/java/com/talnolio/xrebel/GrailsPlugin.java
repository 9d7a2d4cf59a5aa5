/*
 * Plugin module of type GRAILS; its configuration binds GrailsCoreModule and also
 * ModuleLoaderHelper, whose urlAdded the patched addUrlsToRootLoader calls.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.clint.grails.ModuleLoaderHelper;

public class GrailsPlugin extends XRebelPluginModule {

  public GrailsPlugin() {
    super(XRebelPluginType.GRAILS);
  }

  @Override
  protected void configure() {
    bindToCoreModule(GrailsCoreModule.class);
    bind(ModuleLoaderHelper.class);
  }

}
