package com.talnolio.xrebel.sdk.io.mongodb3;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.mongodb3.sdk.MongoDB3Module;

/**
 * Plugin that enables MongoDB 3 driver instrumentation.
 */
public class MongoDB3Plugin extends XRebelPluginModule {

	public MongoDB3Plugin() {
		super(XRebelPluginType.MONGODB3);
	}

	@Override
	protected void configure() {
		bindToCoreModule(MongoDB3Module.class);
	}
}
