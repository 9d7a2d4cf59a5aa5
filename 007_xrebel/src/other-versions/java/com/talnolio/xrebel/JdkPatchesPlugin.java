package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class JdkPatchesPlugin extends XRebelPlugin {

	public JdkPatchesPlugin() {
		super(XRebelPluginType.JDK_PATCHES);
	}

	@Override
	protected void configure() {
		// JdkPatchesModule becomes this plugin's core module.
		bindCoreModule().to(JdkPatchesModule.class);
	}

}
