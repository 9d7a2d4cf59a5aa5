/*
 * Plugin descriptor for HttpCore 4 that requires a collector, binds the core module and declares
 * the handler set it injects.
 */
package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;

public class HttpCore4CorePlugin extends XRebelPlugin {
  public HttpCore4CorePlugin() {
    super(XRebelPluginType.HTTP_CORE);
  }

  @Override
  protected void configure() {
    requireBinding(HttpCollector.class);

    bindCoreModule().a_3(HttpCore4CoreModule.class);
    // Declares the Set<HttpCore4Handler> binding, so the core module's constructor can be injected
    // even when no handler is contributed.
    bindingSetOf(HttpCore4Handler.class);
  }
}
