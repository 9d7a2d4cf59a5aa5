/*
 * During startup, gives the boot-time services a RedisCommandProcessor for the class named
 * redis.clients.jedis.Connection.
 */
package com.talnolio.xrebel.sdk.io.redis;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.RedisCommandProcessor;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class RedisModule implements CoreModule {

	@Override
	public void initialize(BoottimeServices services) {
		services.addCBP("redis.clients.jedis.Connection", new RedisCommandProcessor());
	}

}
