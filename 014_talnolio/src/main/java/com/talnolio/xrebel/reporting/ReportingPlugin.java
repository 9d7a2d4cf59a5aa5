package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.bootstrap.DefaultEventQueue;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

/**
 * Usage reporting: the daily ping and the usage events handed to the browser UI.
 */
public class ReportingPlugin extends XRebelPluginModule {

  public ReportingPlugin() {
    super(XRebelPluginType.REPORTING);
  }

  @Override
  protected void configure() {
    // Both are lazily initialized once bound: the ping is scheduled, the security manager event is
    // queued.
    bind(PingReporter.class);
    bind(SecurityManagerReporter.class);

    // Reported events go to the same queue the browser UI drains.
    bind(EventReporter.class).to(DefaultEventQueue.class);
  }
}
