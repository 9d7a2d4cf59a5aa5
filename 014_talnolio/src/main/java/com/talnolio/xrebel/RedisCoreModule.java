/*
 * At boot, registers RedisCommandProcessor for the Jedis Connection class so Redis commands sent
 * through it are instrumented.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class RedisCoreModule implements CoreModule {
  @Override
  public void initialize(BoottimeServices bootServices) {
    bootServices.addCBP("redis.clients.jedis.Connection", new RedisCommandProcessor());
  }
}
