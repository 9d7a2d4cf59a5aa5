/*
 * Guice module for the logbook plugin: it attaches LogbookModule to the core module and binds the
 * blacklist and event handler.
 */
package com.talnolio.xrebel.logbook;

import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.reporting.StatisticsCache;
import com.talnolio.xrebel.sdk.logbook.LogbookEventHandler;

public class LogbookPlugin extends XRebelPluginModule
{
	public LogbookPlugin()
	{
		super(XRebelPluginType.LOGBOOK);
	}

	@Override
	protected void configure()
	{
		bindToCoreModule(LogbookModule.class);
		bind(LoggingBlacklist.class);
    bind(LogbookEventHandler.class);
    // Declares StatisticsCache as optional, so injection succeeds whether or not another module
    // supplies it.
    OptionalBinder.newOptionalBinder(binder(), StatisticsCache.class);
	}
}
