/*
 * Plugin module for the Quartz plugin type; configure passes QuartzModule to bindToCoreModule and
 * binds QuartzSinks.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class QuartzPlugin extends XRebelPluginModule {

  public QuartzPlugin() {
    super(XRebelPluginType.QUARTZ);
  }

  @Override
  protected void configure() {
    bindToCoreModule(QuartzModule.class);
    bind(QuartzSinks.class);
  }

}
