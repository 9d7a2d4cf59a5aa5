package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.PluginBase;
import com.talnolio.xrebel.modules.XRebelPluginType;

/**
 * Installs class loader registration and the core-class transformer.
 */
public class ClassLoaderIntegrationPlugin extends PluginBase {

  public ClassLoaderIntegrationPlugin() {
    super(XRebelPluginType.CLASSLOADER_INTEGRATION);
  }

  @Override
  protected void configure() {
    // The two modules are bound as separate core modules.
    bindToCoreModule(ClassLoaderIntegrationModule.class);
    bindToCoreModule(TransformerRegistrationModule.class);
  }

}
