/*
 * A plugin of type HTTP_URL_CONNECTION whose configure step requires an HttpCollector binding and
 * adds HttpURLConnectionModule as a core module.
 */
package com.talnolio.xrebel.sdk.io.httpuc;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;

public class HttpURLConnectionPlugin extends XRebelPlugin {

  public HttpURLConnectionPlugin() {
    super(XRebelPluginType.HTTP_URL_CONNECTION);
  }

  @Override
  protected void configure() {
    requireBinding(HttpCollector.class);
    bindCoreModule().addModule(HttpURLConnectionModule.class);
  }
  
}
