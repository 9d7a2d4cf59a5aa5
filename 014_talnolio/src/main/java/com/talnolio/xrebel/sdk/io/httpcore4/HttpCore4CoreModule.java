/*
 * Hooks HTTP instrumentation into Apache httpcore 4 classes at boot and gives instrumented code a
 * per-class-loader way to reach the matching runtime module. The injected constructor keeps the
 * collector, handlers, body-length limit and optional listener for later lookup, and also
 * publishes the module loader and a plugin stub built from this instance into static fields.
 * initialize() registers one class processor per target class name and adds that stub as a
 * dependent module. getHttpCore4Module reads the same static fields, so it must only run after the
 * constructor has run.
 */
package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.HttpCore4ExecutorInstrumentor;
import com.talnolio.xrebel.HttpCore4InputProcessor;
import com.talnolio.xrebel.HttpCore4NoOpModule;
import com.talnolio.xrebel.HttpCore4RequestEntityInstrumentor;
import com.talnolio.xrebel.HttpCore4ResponseEntityInstrumentor;
import com.talnolio.xrebel.HttpCore4RouteInstrumentor;
import com.talnolio.xrebel.HttpCore4SerializerInstrumentor;
import com.talnolio.xrebel.HttpResponseProcessor;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;
import com.talnolio.xrebel.JavassistNames;

import java.util.Set;

@Singleton
public class HttpCore4CoreModule implements OrderedCoreModule {
  public final HttpCollector collector;
  /**
   * Handler set supplied by injection, exposed for code that reaches this module through the stub.
   */
  public final Set<HttpCore4Handler> handlers;
  /**
   * Copied from the configuration once at construction, so later configuration changes are not
   * seen here.
   */
  public final int maxBodyLength;
  public final WebServiceCallListener callListener;

  private static ModuleLoader moduleLoader;

  private static HttpCore4PluginStub httpCore4Stub;

  @Inject
  public HttpCore4CoreModule(ModuleLoader moduleLoader, HttpCollector collector, Set<HttpCore4Handler> handlers, RebelConfiguration configuration, Optional<WebServiceCallListener> callListener) {
    this.collector = collector;
    this.handlers = handlers;
    this.maxBodyLength = configuration.maxBodyLength;
    // Left null when no WebServiceCallListener is bound, so readers must check for null.
    this.callListener = callListener.orNull();

    // Static so that instrumented code, which has no injector, can call getHttpCore4Module; each
    // construction overwrites both fields.
    HttpCore4CoreModule.moduleLoader = moduleLoader;
    HttpCore4CoreModule.httpCore4Stub = new HttpCore4PluginStub(this);
  }

  @Override
  public void initialize(BoottimeServices services) {
    // Each instrumentor is keyed to one httpcore class name; JavassistNames.dotJoin builds the name
    // so the target class is matched rather than a bundled copy.
    services.addCBP(JavassistNames.dotJoin("org.apache", "http.protocol.HttpRequestExecutor"), new HttpCore4ExecutorInstrumentor());
    services.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.DefaultBHttpClientConnection"), new HttpCore4RequestEntityInstrumentor());
    services.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.BHttpConnectionBase"), new HttpCore4InputProcessor());
    services.addCBP(JavassistNames.dotJoin("org.apache", "http.message.BasicHttpResponse"), new HttpResponseProcessor());
    services.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.execchain.MainClientExec"), new HttpCore4RouteInstrumentor());
    services.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.entity.EntityDeserializer"), new HttpCore4ResponseEntityInstrumentor());
    services.addCBP(JavassistNames.dotJoin("org.apache", "http.impl.entity.EntitySerializer"), new HttpCore4SerializerInstrumentor());

    // The stub shares this instance, so a module it loads elsewhere can reach the collector and
    // settings above.
    services.addDependentModule(httpCore4Stub);
  }

  /**
   * Returns the module loaded for the given class loader through the stub, or a no-op module when
   * none is loaded, so callers always get a non-null object to call into.
   */
  public static HttpCore4Module getHttpCore4Module(ClassLoader classLoader) {
    HttpCore4Module module = (HttpCore4Module) moduleLoader.getLoadedModuleIn(classLoader, httpCore4Stub);
    if (module != null) return module;
    return new HttpCore4NoOpModule();
  }

  @Override
  public int getOrder() {
    return 1;
  }
}
