/*
 * Hooks Apache HttpCore 4 by handing seven instrumenters, each for one client or entity class, to
 * the boot-time services. It then registers a stub as a dependent module. Like the HttpClient 3
 * module, the constructor fills the static loader and stub that the static getHttpCore4Module
 * reads. Collector, handler set and body length limit are kept as public final fields for code
 * that holds this singleton. getOrder places the module among ordered core modules.
 */
package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.HttpCore4ExecutorInstrumentor;
import com.talnolio.xrebel.HttpCore4InputInstrumenter;
import com.talnolio.xrebel.HttpCore4RequestEntityInstrumentor;
import com.talnolio.xrebel.HttpCore4ResponseEntityInstrumentor;
import com.talnolio.xrebel.HttpCore4RouteInstrumentor;
import com.talnolio.xrebel.HttpCore4SerializerInstrumentor;
import com.talnolio.xrebel.HttpResponseRequestTracker;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.NoOpHttpCore4Module;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallInterceptor;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.Set;

@Singleton
public class HttpCore4CoreModule implements OrderedCoreModule {

  /**
   * Shared with the static lookup; every construction overwrites both.
   */
  private static ModuleLoader moduleLoader;
  private static HttpCore4PluginStub httpCore4Stub;

  final public HttpCollector collector;
  /**
   * Filled from the handler set that HttpCore4CorePlugin declares with bindingSetOf.
   */
  final public Set<HttpCore4Handler> handlers;
  final public int maxBodyLength;

  @Inject(optional = true)
  public WebServiceCallInterceptor callInterceptor;

  @Inject
  public HttpCore4CoreModule(ModuleLoader moduleLoader, HttpCollector collector, Set<HttpCore4Handler> handlers, RebelConfiguration configuration) {
    this.collector = collector;
    this.handlers = handlers;
    // Read once here, so later configuration changes do not reach this module.
    this.maxBodyLength = configuration.maxBodyLength;

    HttpCore4CoreModule.moduleLoader = moduleLoader;
    httpCore4Stub = new HttpCore4PluginStub(this);
  }

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "http.protocol.HttpRequestExecutor"),
            new HttpCore4ExecutorInstrumentor());

    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.DefaultBHttpClientConnection"),
            new HttpCore4RequestEntityInstrumentor());

    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.BHttpConnectionBase"),
            new HttpCore4InputInstrumenter());

    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "http.message.BasicHttpResponse"),
            new HttpResponseRequestTracker());

    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.execchain.MainClientExec"),
            new HttpCore4RouteInstrumentor());

    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.entity.EntityDeserializer"),
            new HttpCore4ResponseEntityInstrumentor());

    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.entity.EntitySerializer"),
            new HttpCore4SerializerInstrumentor());

    boottimeServices.addDependentModule(httpCore4Stub);
  }

  /**
   * Never returns null. When the class loader has no loaded module, a new no-op instance is
   * created on every call rather than reusing a shared one.
   */
  public static HttpCore4Module getHttpCore4Module(ClassLoader cl) {
    HttpCore4Module module = (HttpCore4Module)
            moduleLoader.getLoadedModuleIn(cl, httpCore4Stub);

    if (module != null) {
      return module;
    }

    // no module loaded in this class loader: fall back to a no-op implementation
    return new NoOpHttpCore4Module();
  }

  @Override
  public int getOrder() {
    // Fixed order value required by OrderedCoreModule.
    return 1;
  }
}
