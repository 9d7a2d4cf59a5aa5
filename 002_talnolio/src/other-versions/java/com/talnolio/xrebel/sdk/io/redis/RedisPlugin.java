/*
 * Plugin of type REDIS whose configuration binds RedisModule as its core module and binds the
 * singleton RedisCollector for injection.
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
    bindCoreModule().to(RedisModule.class);
    bind(RedisCollector.class);
  }
}
