/*
 * Module stub naming the dependent jar resource and the implementation class that the module
 * loader loads for the async HTTP client.
 */
package com.talnolio.xrebel.sdk.io.httpasyncclient;

import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.sdk.modules.BaseModuleStub;
import com.talnolio.xrebel.sdk.modules.ClassResourceSource;

public class HttpAsyncClientPluginStub extends BaseModuleStub<HttpAsyncClientCoreModule> {

  public HttpAsyncClientPluginStub(HttpAsyncClientCoreModule coreModule) {
    super(
      coreModule,
      "com/talnolio/xrebel/modules/xr-io-http-dependent-httpasyncclient.jar",
      "com.talnolio.xrebel.io.httpasyncclient.HttpAsyncClientPluginImpl"
    );
  }

  @Override
  public boolean shouldActivateIn(ClassLoader classLoader, ClassResourceSource classResources) {
    // Activates only when the class loader itself holds the exchange handler class resource, which
    // is the same class the core module instruments.
    return classResources.hasLocalClassResource(JavassistNames.dotJoin("org.apache", "http.impl.nio.client.DefaultClientExchangeHandlerImpl"));
  }
}
