/*
 * Core-side module that installs bytecode processors on the Apache async client exchange handler
 * and points to a dependent plugin loaded per class loader. The constructor stores the module
 * loader and stub in static fields that getPlugin reads, so getPlugin relies on the constructor
 * having run.
 */
package com.talnolio.xrebel.sdk.io.httpasyncclient;

import static com.talnolio.xrebel.StringMatcher.Matchers.anyOf;
import static com.talnolio.xrebel.StringMatcher.Matchers.prefixMatch;

import com.talnolio.xrebel.AsyncContextTransformer;
import com.talnolio.xrebel.HttpAsyncClientInstrumenter;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

@Singleton
public class HttpAsyncClientCoreModule implements CoreModule {

  private static HttpAsyncClientPluginStub pluginStub;
  private static ModuleLoader moduleLoader;

  @Inject
  public HttpAsyncClientCoreModule(ModuleLoader loader) {
    HttpAsyncClientCoreModule.moduleLoader = loader;
    pluginStub = new HttpAsyncClientPluginStub(this);
  }

  @Override
  public void initialize(BoottimeServices services) {
    services.addCBP(
      JavassistNames.dotJoin("org.apache", "http.impl.nio.client.DefaultClientExchangeHandlerImpl"),
      new HttpAsyncClientInstrumenter()
    );
    // A second processor on the same class applies async context handling only to methods whose
    // signatures start with responseReceived( or responseCompleted(.
    services.addCBP(
      JavassistNames.dotJoin("org.apache", "http.impl.nio.client.DefaultClientExchangeHandlerImpl"),
      new AsyncContextTransformer(
        anyOf(prefixMatch("responseReceived("), prefixMatch("responseCompleted("))
      )
    );

    services.addDependentModule(pluginStub);
  }

  public static HttpAsyncClientPluginApi getPlugin(ClassLoader loader) {
    // Looks up the plugin module already loaded in the given class loader and falls back to a new
    // dummy implementation when none is found, so callers always get a non-null plugin.
    HttpAsyncClientPluginApi plugin = (HttpAsyncClientPluginApi) moduleLoader.getLoadedModuleIn(loader, pluginStub);
    if (plugin != null) {
      return plugin;
    }
    return new HttpAsyncClientPluginDummyImpl();
  }
}
