/*
 * Boots request integration. Constructing the module installs the default sinks globally.
 * initialize registers the servlet module stub and a class bridge when request interception is on,
 * then lets every container patcher apply its changes using the configuration and boot services.
 * The patcher list holds a fixed set of containers and adds Grizzly only when its plugin is
 * enabled.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.collectors.DefaultSinks;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.ConnectionSpyFactory;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.reqint.catalina.CatalinaPatcher;
import com.talnolio.xrebel.reqint.grizzly.GrizzlyPatcher;
import com.talnolio.xrebel.reqint.jetty.JettyPatcher;
import com.talnolio.xrebel.reqint.micronaut.MicronautPatcher;
import com.talnolio.xrebel.reqint.netty.reactor.ReactorNettyPatcher;
import com.talnolio.xrebel.reqint.quarkus.QuarkusPatcher;
import com.talnolio.xrebel.reqint.resin.ResinPatcher;
import com.talnolio.xrebel.reqint.sdk.HttpServletRequestBodyInterceptor;
import com.talnolio.xrebel.reqint.sdk.ServletInputStreamFactory;
import com.talnolio.xrebel.reqint.undertow.UndertowPatcher;
import com.talnolio.xrebel.reqint.vertx.VertxPatcher;
import com.talnolio.xrebel.reqint.weblogic.WeblogicPatcher;
import com.talnolio.xrebel.reqint.websphere.RequestUtilsCBP;
import com.talnolio.xrebel.reqint.websphere.WebspherePatcher;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;

import java.util.List;

@Singleton
public class RequestIntegrationModule implements CoreModule {

  protected final RebelConfiguration configuration;
  protected final ConnectionSpyFactory connectionSpyFactory;

  @Inject
  public RequestIntegrationModule(RequestFinisher requestFinisher, RebelConfiguration configuration, ConnectionSpyFactory connectionSpyFactory, @Named("default") XRebelExecutorService executor, XRebelUIListener uiListener) {
    this.configuration = configuration;
    this.connectionSpyFactory = connectionSpyFactory;
    // The sinks are set up as a side effect of construction, so they exist before initialize runs.
    // They are built from the request finisher, the default executor, the configuration and the UI
    // listener.
    CurrentSinks.init(new DefaultSinks(requestFinisher, executor, configuration, uiListener), uiListener);
  }

  @Override
  public void initialize(BoottimeServices services) {
    // The stub module and the bridge for the named request utilities class are added only when
    // interception is enabled. Patchers run either way.
    if (configuration.requestInterceptionEnabled) {
      services.addModule(new ServletModuleStub(this));
      services.addClassBridge("com.ibm.ws.webcontainer.servlet.RequestUtils", new RequestUtilsCBP());
    }

    for (ServletContainerPatcher patcher : createPatchers()) {
      // Patchers run in list order, and each one receives the same configuration and services.
      patcher.patch(configuration, services);
    }
  }

  /**
   * The method is protected, so a subclass can supply a different set of patchers.
   */
  protected List<ServletContainerPatcher> createPatchers() {
    List<ServletContainerPatcher> patchers =
      ListFactory.fromArray(new ServletContainerPatcher[] {new CatalinaPatcher(true),
        new JettyPatcher(), new WeblogicPatcher(), new WebspherePatcher(), new UndertowPatcher(),
        new ResinPatcher(), new ReactorNettyPatcher(), new VertxPatcher(), new MicronautPatcher(), new QuarkusPatcher()});
    // Grizzly is the only container gated on a plugin switch, and its patcher is appended last.
    // This requires the list returned by ListFactory to support add.
    if (connectionSpyFactory.isPluginEnabled(XRebelPluginType.GRIZZLY)) {
      patchers.add(new GrizzlyPatcher());
    }
    return patchers;
  }

  public void addServletInputStreamWrapper(ClassLoader loader, ServletInputStreamFactory factory) {
    // This delegates to a static method on HttpServletRequestBodyInterceptor, passing the class
    // loader along with the factory. The module keeps no state of its own for it.
    HttpServletRequestBodyInterceptor.addServletInputStreamWrapper(loader, factory);
  }
}
