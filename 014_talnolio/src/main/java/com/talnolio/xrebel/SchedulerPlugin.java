package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.scheduler.SchedulerContext;

/**
 * Instruments various schedulers from java.util.concurrent and stores data from them.
 */
public class SchedulerPlugin extends XRebelPluginModule {
	
	public SchedulerPlugin() {
		super(XRebelPluginType.SCHEDULER);
	}

	/**
	 * Binds the core module that registers the scheduler bytecode processors. Also binds
	 * SchedulerContext, the class the injected code calls.
	 */
	protected void configure() {
		bindToCoreModule(SchedulerCoreModule.class);
		
		bind(SchedulerContext.class);
	}
	
}
