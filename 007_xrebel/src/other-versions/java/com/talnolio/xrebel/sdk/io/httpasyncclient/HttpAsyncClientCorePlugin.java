/*
 * Plugin descriptor that requires an HttpCollector binding and registers HttpAsyncClientCoreModule
 * as its core module.
 */
package com.talnolio.xrebel.sdk.io.httpasyncclient;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;

public class HttpAsyncClientCorePlugin extends XRebelPlugin {

  public HttpAsyncClientCorePlugin() {
    super(XRebelPluginType.HTTP_ASYNC_CLIENT);
  }

  @Override
  protected void configure() {
    requireBinding(HttpCollector.class);
    bindCoreModule().register(HttpAsyncClientCoreModule.class);
  }
}
