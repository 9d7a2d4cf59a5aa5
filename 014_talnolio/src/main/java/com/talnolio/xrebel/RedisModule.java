/*
 * Guice module for the Redis plugin, linking RedisCoreModule as its core module and binding
 * RedisCollector for injection.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.redis.sdk.RedisCollector;

public class RedisModule extends XRebelPluginModule {

  public RedisModule() {
    super(XRebelPluginType.REDIS);
  }

  @Override
  protected void configure() {
    bindToCoreModule(RedisCoreModule.class);
    bind(RedisCollector.class);
  }

}
