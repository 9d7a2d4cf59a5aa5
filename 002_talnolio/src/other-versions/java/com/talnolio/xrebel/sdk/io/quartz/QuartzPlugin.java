/*
 * Plugin of the Quartz type, whose configuration binds QuartzModule as a core module and binds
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
    bindCoreModule().add(QuartzModule.class);
    bind(QuartzSinks.class);
  }
}
