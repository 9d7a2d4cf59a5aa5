/*
 * A plugin of type SCHEDULER. configure binds SchedulerModule as its core module, so the JDK task
 * patches get registered, and also binds SchedulerContext.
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
    bindCoreModule().to(SchedulerModule.class);
    bind(SchedulerContext.class);
  }
}
