/*
 * A plugin of type MONGODB3 whose configure step adds MongoDB3Module as a core module, and it
 * requires no binding.
 */
package com.talnolio.xrebel.sdk.io.mongodb3;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class MongoDB3Plugin extends XRebelPlugin {

	public MongoDB3Plugin() {
		super(XRebelPluginType.MONGODB3);
	}

	@Override
	protected void configure() {
		bindCoreModule().addModule(MongoDB3Module.class);
	}
}
