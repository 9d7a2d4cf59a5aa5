/*
 * Registers the scheduler plugin under XRebelPluginType.SCHEDULER, linking SchedulerCoreModule to
 * the core module and binding SchedulerContext.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.scheduler.SchedulerContext;

public class SchedulerPluginModule extends XRebelPluginModule {

  public SchedulerPluginModule() {
    super(XRebelPluginType.SCHEDULER);
  }

  @Override
  protected void configure() {
    bindToCoreModule(SchedulerCoreModule.class);
    bind(SchedulerContext.class);
  }

}
