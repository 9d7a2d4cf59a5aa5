/*
 * Plugin module for the HTTP_URL_CONNECTION type: it needs an HttpCollector binding from
 * elsewhere, binds HttpucCollector and registers HttpucModule with the core module.
 */
package com.talnolio.xrebel.io.httpuc;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

public class HttpucBindingModule extends XRebelPluginModule {
  
  public HttpucBindingModule() {
    super(XRebelPluginType.HTTP_URL_CONNECTION);
  }

  @Override
  protected void configure() {
    requireBinding(HttpCollector.class);
    bind(HttpucCollector.class);
    
    bindToCoreModule(HttpucModule.class);
  }

}
