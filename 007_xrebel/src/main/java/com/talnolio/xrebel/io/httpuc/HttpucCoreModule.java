/*
 * Registers class instrumentors for HttpURLConnection implementations at boot. It asks the plugin
 * filter once whether REMOTE_EVENTS is accepted, and passes that flag to the three connection
 * instrumentors so they know whether to collect request stacks. The sun connection class and its
 * input and output stream inner classes are loaded here and registered as boot-time processors.
 * The two WebLogic classes are registered by name only.
 */
package com.talnolio.xrebel.io.httpuc;

import com.talnolio.xrebel.HttpUrlConnectionInstrumentor;
import com.talnolio.xrebel.HttpucInputStreamInstrumentor;
import com.talnolio.xrebel.HttpucOutputStreamInstrumentor;
import com.talnolio.xrebel.PluginFilter;
import com.talnolio.xrebel.WebLogicConnectInstrumentor;
import com.talnolio.xrebel.WebLogicHttpUrlConnectionInstrumentor;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.modules.CoreModule;

/**
 * Registers the HttpURLConnection instrumentations for the sun and WebLogic implementations.
 */
@Singleton
public class HttpucCoreModule implements CoreModule {

  private final Logger log = LoggerFactory.getLogger(getClass().getSimpleName());
  private final PluginFilter pluginFilter;

  @Inject
  public HttpucCoreModule(PluginFilter pluginFilter) {
    this.pluginFilter = pluginFilter;
  }

  @Override
  public void initialize(BoottimeServices Services) {
    // One flag is shared by the sun connection instrumentor and both WebLogic instrumentors. The
    // stream instrumentors do not take it.
    boolean collectRequestStacks = pluginFilter.accepts(XRebelPluginType.REMOTE_EVENTS);
    // All three sun registrations share one try block. If one class lookup fails, the
    // registrations after it are skipped, but those already made stay in place, and the WebLogic
    // registrations below still run.
    try {
      // sun.net.www.protocol.http.HttpURLConnection is the 'default' implementation of HttpURLConnection
      Services.addBoottimeCBP(Class.forName("sun.net.www.protocol.http.HttpURLConnection"), new HttpUrlConnectionInstrumentor(collectRequestStacks));
      Services.addBoottimeCBP(Class.forName("sun.net.www.protocol.http.HttpURLConnection$HttpInputStream"), new HttpucInputStreamInstrumentor());
      Services.addBoottimeCBP(Class.forName("sun.net.www.protocol.http.HttpURLConnection$StreamingOutputStream"), new HttpucOutputStreamInstrumentor());
    }
    catch (ClassNotFoundException e) {
      log.warn("Failed to pach sun HttpURLConnection", e);
    }
    // Passing a class name instead of calling Class.forName means no class lookup happens here, so
    // these lines cannot throw ClassNotFoundException.
    Services.addCBP("weblogic.net.http.HttpURLConnection", new WebLogicHttpUrlConnectionInstrumentor(collectRequestStacks));
    Services.addCBP("weblogic.net.http.HttpsURLConnection", new WebLogicConnectInstrumentor(collectRequestStacks));
  }
}
