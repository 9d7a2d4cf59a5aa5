/*
 * Registers the logbook parts: the singleton LogbookCoreModule serves as both core module and
 * post-init hook, and LogStatementCollector is bound for injection.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class LogbookPlugin extends XRebelPlugin {

  public LogbookPlugin() {
    super(XRebelPluginType.LOGBOOK);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(LogbookCoreModule.class);
    bindCoreModulePostInit().to(LogbookCoreModule.class);

    bind(LogStatementCollector.class);
  }
}
