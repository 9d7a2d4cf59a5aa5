/*
 * Declares the Redis plugin type and binds RedisModule through bindCoreModule plus RedisCollector
 * for injection.
 */
package com.talnolio.xrebel.sdk.io.redis;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class RedisPlugin extends XRebelPlugin {

  public RedisPlugin() {
    super(XRebelPluginType.REDIS);
  }

  @Override
  protected void configure() {
    bindCoreModule().a_3(RedisModule.class);
    bind(RedisCollector.class);
  }
}
