/*
 * Core module whose initialization registers a JedisConnectionCBP for the class name
 * redis.clients.jedis.Connection with the boot-time services.
 */
package com.talnolio.xrebel.sdk.io.redis;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.JedisConnectionCBP;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

@Singleton
public class RedisModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    boottimeServices.addCBP("redis.clients.jedis.Connection", new JedisConnectionCBP());
  }

}
