/*
 * Registers the scheduler plugin type, binds its core module to SchedulerCoreModule and binds
 * SchedulerContext.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.scheduler.SchedulerContext;

public class SchedulerPlugin extends XRebelPlugin {

  public SchedulerPlugin() {
    super(XRebelPluginType.SCHEDULER);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(SchedulerCoreModule.class);
    bind(SchedulerContext.class);
  }
}
