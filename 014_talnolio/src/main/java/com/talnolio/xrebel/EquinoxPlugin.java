/*
 * Plugin of type EQUINOX whose only work is binding EquinoxModule as a core module.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class EquinoxPlugin extends XRebelPluginModule {

  public EquinoxPlugin() {
    super(XRebelPluginType.EQUINOX);
  }

  @Override
  protected void configure() {
    bindToCoreModule(EquinoxModule.class);
  }
}
