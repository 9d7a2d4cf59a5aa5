/*
 * Declares the Quartz plugin type and, in configure, binds QuartzModule through bindCoreModule and
 * QuartzSinks for injection.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class QuartzPlugin extends XRebelPlugin {

  public QuartzPlugin() {
    super(XRebelPluginType.QUARTZ);
  }

  @Override
  protected void configure() {
    bindCoreModule().a_3(QuartzModule.class);
    bind(QuartzSinks.class);
  }
}
