/*
 * Acts as the core module that wires request capture into servlet and HTTP server containers.
 * Building it initialises the shared CurrentSinks with a GlobalCollectorContext, so collectors
 * have their context as soon as the injector creates this singleton. At boot, initialize may first
 * register the servlet-dependent stub and a WebSphere class patcher. It then passes the
 * configuration and boot-time services to each container patcher in turn.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.GlobalCollectorContext;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.catalina.CatalinaPatcher;
import com.talnolio.xrebel.reqint.grizzly.GrizzlyPatcher;
import com.talnolio.xrebel.reqint.jetty.JettyPatcher;
import com.talnolio.xrebel.reqint.micronaut.MicronautPatcher;
import com.talnolio.xrebel.reqint.netty.reactor.ReactorNettyPatcher;
import com.talnolio.xrebel.reqint.quarkus.QuarkusPatcher;
import com.talnolio.xrebel.reqint.resin.ResinPatcher;
import com.talnolio.xrebel.reqint.undertow.UndertowPatcher;
import com.talnolio.xrebel.reqint.vertx.VertxPatcher;
import com.talnolio.xrebel.reqint.weblogic.WeblogicPatcher;
import com.talnolio.xrebel.reqint.websphere.RequestUtilsCBP;
import com.talnolio.xrebel.reqint.websphere.WebspherePatcher;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;
import com.talnolio.xrebel.sdk.reqint.HttpServletRequestBodyInterceptor;
import com.talnolio.xrebel.sdk.reqint.ServletInputStreamFactory;

import java.util.List;

@Singleton
public class RequestIntegrationModule implements CoreModule {

  /**
   * Read in initialize: requestInfo decides whether the servlet stub and the WebSphere patcher are
   * registered, and every patcher receives the whole configuration.
   */
  private final RebelConfiguration configuration;
  /**
   * Consulted only to decide whether the Grizzly patcher joins the list.
   */
  private final PluginEnablement pluginConfiguration;

  @Inject
  public RequestIntegrationModule(RequestFinisher requestFinisher, RebelConfiguration configuration, PluginEnablement pluginConfiguration, XRebelExecutorService xrebelExecutorService, XRebelUIListener xRebelUIListener) {
    this.configuration = configuration;
    this.pluginConfiguration = pluginConfiguration;

    // The finisher, executor and UI listener are not kept in fields; they live on only inside the
    // context handed to CurrentSinks here, and the UI listener is also passed as its second
    // argument.
    CurrentSinks.init(new GlobalCollectorContext(requestFinisher, xrebelExecutorService, configuration, xRebelUIListener), xRebelUIListener);
  }

  @Override
  public void initialize(BoottimeServices api) {
    // The servlet-dependent module and the WebSphere request body bridge are only needed when
    // request info is collected.
    if (configuration.requestInfo) {
      api.addDependentModule(new ServletModuleStub(this));
      api.addCBP("com.ibm.ws.webcontainer.servlet.RequestUtils", new RequestUtilsCBP());
    }
    // The list must accept add, because the Grizzly patcher may be appended below; patchers run in
    // list order, with Grizzly last when enabled.
    List<ServletContainerPatcher> patchers = ListFactory.newList(new ServletContainerPatcher[]{new CatalinaPatcher(true), new JettyPatcher(), new WeblogicPatcher(), new WebspherePatcher(), new UndertowPatcher(), new ResinPatcher(),
        new ReactorNettyPatcher(), new VertxPatcher(), new MicronautPatcher(), new QuarkusPatcher()});
    if (pluginConfiguration.isEnabled(XRebelPluginType.GRIZZLY))
      patchers.add(new GrizzlyPatcher());

    for (ServletContainerPatcher patcher : patchers) {
      patcher.patch(configuration, api);
    }
  }

  /**
   * Passes the loader and factory straight to the static registration on
   * HttpServletRequestBodyInterceptor; this module keeps nothing of them.
   */
  public void addServletInputStreamWrapper(ClassLoader classLoader, ServletInputStreamFactory factory) {
    HttpServletRequestBodyInterceptor.addServletInputStreamWrapper(classLoader, factory);
  }
}
