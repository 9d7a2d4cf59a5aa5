/*
 * Hooks Commons HttpClient 3 by handing one instrumenter per target class, or class-name group, to
 * the boot-time services, then registering a stub as a dependent module. The constructor fills two
 * static fields, the module loader and the stub built around this instance. The static getPlugin
 * reads both to find the plugin module loaded in a given class loader. So getPlugin needs the
 * constructor to have run first, and it returns a fallback when no module is loaded there.
 */
package com.talnolio.xrebel.sdk.io.httpclient3;

import com.talnolio.xrebel.HttpClient3ConnectionInstrumenter;
import com.talnolio.xrebel.HttpClient3RequestBodyInstrumenter;
import com.talnolio.xrebel.HttpClient3ResponseStreamInstrumenter;
import com.talnolio.xrebel.HttpClient3RetryInstrumenter;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallInterceptor;
import com.talnolio.xrebel.sdk.modules.CoreModule;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;

@Singleton
public class HttpClient3CoreModule implements CoreModule {

  /**
   * Static so that the static getPlugin can reach them; every construction replaces both values.
   */
  private static HttpClient3PluginStub stub;
  private static ModuleLoader moduleLoader;

  /**
   * Optional injection: the field stays null when no interceptor binding exists, so readers must
   * check for null.
   */
  @Inject(optional = true)
  public WebServiceCallInterceptor callInterceptor;

  @Inject
  public HttpClient3CoreModule(ModuleLoader moduleLoader) {
    HttpClient3CoreModule.moduleLoader = moduleLoader;
    // The stub is built after moduleLoader is stored, and it receives this module as its core
    // module.
    stub = new HttpClient3PluginStub(this);
  }

  @Override
  public void initialize(BoottimeServices boottimeServices) {

    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "commons.httpclient.HttpMethodDirector"),
            new HttpClient3RetryInstrumenter());

    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "commons.httpclient.HttpMethodBase"),
            new HttpClient3ResponseStreamInstrumenter());

    // A single instrumenter instance is shared by both class names in this array.
    boottimeServices.addCBP(new String[]{
                    JavassistNames.dotJoin("org.apache", "commons.httpclient.methods.MultipartPostMethod"),
                    JavassistNames.dotJoin("org.apache", "commons.httpclient.methods.EntityEnclosingMethod")
            },
            new HttpClient3RequestBodyInstrumenter());

    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "commons.httpclient.HttpConnection"),
            new HttpClient3ConnectionInstrumenter());

    boottimeServices.addDependentModule(stub);
  }

  /**
   * Looks up the module that the stub loaded into the given class loader and casts it to the
   * plugin API. Callers never get null: a class loader without the module yields the shared DUMMY.
   */
  public static HttpClient3PluginApi getPlugin(ClassLoader cl) {
    HttpClient3PluginApi plugin = (HttpClient3PluginApi) moduleLoader.getLoadedModuleIn(cl, stub);
    if (plugin != null) {
      return plugin;
    }

    // no plugin loaded in this class loader: fall back to the dummy implementation
    return HttpClient3PluginApi.DUMMY;
  }
}
