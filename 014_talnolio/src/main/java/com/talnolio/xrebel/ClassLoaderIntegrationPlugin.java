/*
 * Plugin of type CLASSLOADER_INTEGRATION that binds, as core modules, the class loader
 * registration module and the module that picks the boot-time processor transformer.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class ClassLoaderIntegrationPlugin extends XRebelPluginModule {

  public ClassLoaderIntegrationPlugin() {
    super(XRebelPluginType.CLASSLOADER_INTEGRATION);
  }

  @Override
  protected void configure() {
    bindToCoreModule(ClassLoaderIntegrationModule.class);
    bindToCoreModule(TransformerRegistrationModule.class);
  }

}
