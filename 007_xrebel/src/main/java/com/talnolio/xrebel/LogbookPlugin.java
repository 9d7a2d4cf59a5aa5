/*
 * Registers the logbook plugin: LogbookCoreModule is bound both as core module and as post-init
 * hook, and Logbook is bound for injection.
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

		bind(Logbook.class);
	}
}
