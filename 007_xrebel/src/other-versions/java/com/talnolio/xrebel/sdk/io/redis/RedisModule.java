/*
 * Registers a RedisProtocolInstrumenter for the Jedis class redis.clients.jedis.Connection at
 * boot, the only target this module adds.
 */
package com.talnolio.xrebel.sdk.io.redis;

import com.talnolio.xrebel.RedisProtocolInstrumenter;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

/**
 * Instruments Redis DB classes
 */

@Singleton
public class RedisModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices boot) {
    boot.addCBP("redis.clients.jedis.Connection", new RedisProtocolInstrumenter());
  }
}
