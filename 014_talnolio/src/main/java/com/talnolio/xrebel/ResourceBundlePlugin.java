package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.PluginBase;
import com.talnolio.xrebel.modules.XRebelPluginType;

/**
 * Binds the ResourceBundle patch module into the core.
 */
public class ResourceBundlePlugin extends PluginBase {

  public ResourceBundlePlugin() {
    super(XRebelPluginType.RESOURCEBUNDLE);
  }

  @Override
  protected void configure() {
    bindToCoreModule(ResourceBundleModule.class);
  }

}
