package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.PluginBase;
import com.talnolio.xrebel.modules.XRebelPluginType;

/**
 * Activates EquinoxModule under the EQUINOX plugin type.
 */
public class EquinoxPlugin extends PluginBase {

  public EquinoxPlugin() {
    super(XRebelPluginType.EQUINOX);
  }

  @Override
  protected void configure() {
    bindToCoreModule(EquinoxModule.class);
  }
}
