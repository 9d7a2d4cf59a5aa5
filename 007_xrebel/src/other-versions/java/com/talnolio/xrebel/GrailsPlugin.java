/*
 * Registers the GRAILS plugin. It binds its core module to GrailsCoreModule and also binds
 * ModuleLoaderHelper, the class the patched ClasspathConfigurer calls.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.clint.grails.ModuleLoaderHelper;

public class GrailsPlugin extends XRebelPlugin {

  public GrailsPlugin() {
    super(XRebelPluginType.GRAILS);
  }
  
  @Override
  protected void configure() {
    bindCoreModule().to(GrailsCoreModule.class);
    bind(ModuleLoaderHelper.class);
  }

}
