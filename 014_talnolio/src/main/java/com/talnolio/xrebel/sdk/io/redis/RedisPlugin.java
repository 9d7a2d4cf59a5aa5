/*
 * A plugin module of the Redis type that ties RedisModule into the core modules and binds
 * RedisCollector for injection.
 */
package com.talnolio.xrebel.sdk.io.redis;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class RedisPlugin extends XRebelPluginModule {

	public RedisPlugin() {
		super(XRebelPluginType.REDIS);
	}

	@Override
	protected void configure() {
		bindToCoreModule(RedisModule.class);
		bind(RedisCollector.class);
	}
}
