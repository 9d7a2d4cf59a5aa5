/*
 * Registers a plugin of the FELIX type whose configuration binds the core module to
 * FelixCoreModule.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class FelixPlugin extends XRebelPlugin {

  public FelixPlugin() {
    super(XRebelPluginType.FELIX);
  }
  
  @Override
  protected void configure() {
    bindCoreModule().to(FelixCoreModule.class);
  }
}
