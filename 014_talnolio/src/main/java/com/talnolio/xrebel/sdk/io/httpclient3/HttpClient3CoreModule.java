/*
 * Registers bytecode processors for classes of Apache Commons HttpClient 3 and adds a plugin stub
 * as a dependent module. The stub is given this module, so it can reach the optional web-service
 * call listener. The module loader and stub sit in static fields that getPlugin reads, so an
 * instance must be constructed first. Loaders without a loaded plugin get the shared DUMMY
 * implementation.
 */
package com.talnolio.xrebel.sdk.io.httpclient3;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.HttpClient3ConnectionProcessor;
import com.talnolio.xrebel.HttpClient3RequestProcessor;
import com.talnolio.xrebel.HttpClient3ResponseProcessor;
import com.talnolio.xrebel.HttpClient3RetryProcessor;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.JavassistNames;

@Singleton
public class HttpClient3CoreModule implements CoreModule {

  private static HttpClient3PluginStub stub;
  private static ModuleLoader moduleLoader;
  /**
   * Null when no listener binding is supplied, so any reader must check it before use.
   */
  @Nullable
  public final WebServiceCallListener callListener;
  
  @Inject
  public HttpClient3CoreModule(ModuleLoader moduleLoader, Optional<WebServiceCallListener> callListenerOpt) {
    this.callListener = callListenerOpt.orNull();
    HttpClient3CoreModule.moduleLoader = moduleLoader;
    stub = new HttpClient3PluginStub(this);
  }
  
  @Override
  public void initialize(BoottimeServices boottimeServices)
  {
    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "commons.httpclient.HttpMethodDirector"), new HttpClient3RetryProcessor());
    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "commons.httpclient.HttpMethodBase"), new HttpClient3ResponseProcessor());
    // One request processor covers both the multipart and the entity-enclosing method classes.
    boottimeServices.addCBP(new String[] { JavassistNames.dotJoin("org.apache", "commons.httpclient.methods.MultipartPostMethod"), JavassistNames.dotJoin("org.apache", "commons.httpclient.methods.EntityEnclosingMethod") }, new HttpClient3RequestProcessor());
    boottimeServices.addCBP(JavassistNames.dotJoin("org.apache", "commons.httpclient.HttpConnection"), new HttpClient3ConnectionProcessor());
    boottimeServices.addDependentModule(stub);
  }

  public static HttpClient3PluginApi getPlugin(ClassLoader loader) {
    HttpClient3PluginApi plugin = (HttpClient3PluginApi)moduleLoader.getLoadedModuleIn(loader, stub);
    // Unlike the async client module, which creates a new dummy on each call, this path returns
    // one shared constant.
    return plugin != null ? plugin : HttpClient3PluginApi.DUMMY;
  }
}
