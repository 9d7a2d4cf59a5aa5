/*
 * Registers bytecode processors for the Apache async HTTP client's exchange handler and adds a
 * plugin stub as a dependent module. The constructor stores the module loader and stub in static
 * fields, so getPlugin needs an instance to have been built first. When no plugin is loaded in the
 * given class loader, getPlugin returns a fresh dummy implementation.
 */
package com.talnolio.xrebel.sdk.io.httpasyncclient;

import com.talnolio.xrebel.AsyncForkPointInstrumenter;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.HttpAsyncClientInstrumentor;
import com.talnolio.xrebel.NameMatcher;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.JavassistNames;

@Singleton
public class HttpAsyncClientCoreModule implements CoreModule {

  /**
   * Static so the static getPlugin can reach them; each new instance overwrites them.
   */
  private static HttpAsyncClientPluginStub pluginStub;
  private static ModuleLoader moduleLoader;

  @Inject
  public HttpAsyncClientCoreModule(ModuleLoader moduleLoader) {
    HttpAsyncClientCoreModule.moduleLoader = moduleLoader;
    pluginStub = new HttpAsyncClientPluginStub(this);
  }

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    // Both instrumenters target the same unshaded class. The fork-point one resumes the request in
    // the callbacks that record the call on the client's threads: a response, its completion, a failure.
    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.nio.client.DefaultClientExchangeHandlerImpl"), new HttpAsyncClientInstrumentor());
    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.nio.client.DefaultClientExchangeHandlerImpl"), new AsyncForkPointInstrumenter(NameMatcher.NameMatchers.anyOf2(NameMatcher.NameMatchers.prefix("responseReceived("), NameMatcher.NameMatchers.prefix("responseCompleted("),
        NameMatcher.NameMatchers.prefix("executionFailed("), NameMatcher.NameMatchers.prefix("failed("))));
    boottimeServices.addDependentModule(pluginStub);
  }

  public static HttpAsyncClientPluginApi getPlugin(ClassLoader loader) {
    // The lookup is scoped to the caller's class loader, since the plugin may be loaded separately
    // in each loader.
    HttpAsyncClientPluginApi plugin = (HttpAsyncClientPluginApi)moduleLoader.getLoadedModuleIn(loader, pluginStub);
    return plugin != null ? plugin : new HttpAsyncClientPluginDummyImpl();
  }
}
