/*
 * Registers the RESIN plugin type and binds its core module to ResinCoreModule.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class ResinPlugin extends XRebelPlugin {

  public ResinPlugin() {
    super(XRebelPluginType.RESIN);
  }
  
  @Override
  protected void configure() {
    bindCoreModule().to(ResinCoreModule.class);
  }

}
