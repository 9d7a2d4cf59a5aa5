package com.talnolio.xrebel.sdk.io.redis;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class RedisPlugin extends XRebelPlugin {

	public RedisPlugin() {
		super(XRebelPluginType.REDIS);
	}

	@Override
	protected void configure() {
		bindToCoreModule(RedisModule.class);
		bind(RedisCollector.class);
	}
}
