/*
 * Sets up request collection when the singleton is built and hooks servlet containers at boot. The
 * constructor hands a collector context to CurrentSinks, so that happens once, before initialize
 * runs. initialize adds request-body capture support when configured, then lets a fixed list of
 * six container patchers, plus one more if the plugin filter allows it, each patch using the same
 * configuration and boot services.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.ArrayListFactory;
import com.talnolio.xrebel.PluginFilter;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.RequestCollectorContext;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.reqint.catalina.CatalinaPatcher;
import com.talnolio.xrebel.reqint.grizzly.GrizzlyPatcher;
import com.talnolio.xrebel.reqint.jetty.JettyPatcher;
import com.talnolio.xrebel.reqint.resin.ResinPatcher;
import com.talnolio.xrebel.reqint.undertow.UndertowPatcher;
import com.talnolio.xrebel.reqint.weblogic.WeblogicPatcher;
import com.talnolio.xrebel.reqint.websphere.RequestUtilsCBP;
import com.talnolio.xrebel.reqint.websphere.WebspherePatcher;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.modules.CoreModule;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;
import com.talnolio.xrebel.sdk.reqint.HttpServletRequestBodyInterceptor;
import com.talnolio.xrebel.sdk.reqint.ServletInputStreamFactory;

import java.util.List;

@Singleton
public class RequestIntegrationModule implements CoreModule {

  private final RebelConfiguration configuration;

  private final PluginFilter pluginFilter;

  @Inject
  public RequestIntegrationModule(RequestFinisher requestFinisher, RebelConfiguration configuration, PluginFilter pluginFilter, XRebelExecutorService xRebelExecutorService, XRebelUIListener xRebelUIListener) {
    this.configuration = configuration;
    this.pluginFilter = pluginFilter;

    // The finisher, executor and UI listener are used only here and are not kept as fields.
    CurrentSinks.init(new RequestCollectorContext(requestFinisher, xRebelExecutorService, configuration, xRebelUIListener), xRebelUIListener);
  }

  @Override
  public void initialize(BoottimeServices services) {
    // Body capture needs both a dependent module built around this instance and a class processor
    // for one container utility class; neither is registered when capture is off.
    if (configuration.requestBodyCaptureEnabled) {
      services.addDependentModule(new ServletModuleStub(this));
      services.addCBP("com.ibm.ws.webcontainer.servlet.RequestUtils", new RequestUtilsCBP());
    }

    // The list must accept the add below, so it is built through the factory rather than as a
    // fixed-size array view.
    List<ServletContainerPatcher> servletContainerPatchers = ArrayListFactory.newArrayList(new ServletContainerPatcher[]{new CatalinaPatcher(), new JettyPatcher(),
      new WeblogicPatcher(), new WebspherePatcher(), new UndertowPatcher(), new ResinPatcher()});

    if(pluginFilter.accepts(XRebelPluginType.GRIZZLY)){
      servletContainerPatchers.add(new GrizzlyPatcher());
    }

    // Patchers run in list order, with the optional Grizzly patcher last.
    for(ServletContainerPatcher patcher : servletContainerPatchers){
      patcher.patch(configuration, services);
    }
  }

  /**
   * Forwards straight to the static method on HttpServletRequestBodyInterceptor, so the
   * registration does not depend on this instance.
   */
  public void addServletInputStreamWrapper(ClassLoader classLoader, ServletInputStreamFactory servletInputStreamFactory) {
    HttpServletRequestBodyInterceptor.addServletInputStreamWrapper(classLoader, servletInputStreamFactory);
  }
}
