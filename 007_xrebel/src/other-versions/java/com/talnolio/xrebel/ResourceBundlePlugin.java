package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class ResourceBundlePlugin extends XRebelPlugin {
	public ResourceBundlePlugin() {
		super(XRebelPluginType.RESOURCEBUNDLE);
	}

	@Override
	protected void configure() {
		bindCoreModule().to(ResourceBundleModule.class);
	}

}
