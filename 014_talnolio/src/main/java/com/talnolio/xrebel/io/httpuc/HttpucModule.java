/*
 * Core module that, during initialize, registers class instrumentors for the JDK HttpURLConnection
 * internals and for WebLogic's connection classes. Remote event support is read once from plugin
 * enablement and passed to the connection instrumentors. getOrder returns 2 for its place among
 * ordered core modules.
 */
package com.talnolio.xrebel.io.httpuc;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.WebLogicConnectInstrumentor;
import com.talnolio.xrebel.HttpucInputStreamInstrumentor;
import com.talnolio.xrebel.HttpUrlConnectionInstrumentor;
import com.talnolio.xrebel.HttpucOutputStreamInstrumentor;
import com.talnolio.xrebel.WebLogicHttpUrlConnectionInstrumentor;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

@Singleton
public class HttpucModule implements OrderedCoreModule {
  
  private final Logger log = LoggerFactory.getLogger(this.getClass().getSimpleName());
  
  private final PluginEnablement  pluginRegistry;

  @Inject
  public HttpucModule(PluginEnablement pluginRegistry) {
    this.pluginRegistry = pluginRegistry;
  }

  @Override
  public void initialize(BoottimeServices services) {
    boolean enableRemoting = pluginRegistry.isEnabled(XRebelPluginType.REMOTE_EVENTS);
    try {
      // The JDK classes are loaded by name here. If one is absent, the rest of this block is
      // skipped and a warning is logged, while the WebLogic registrations below still run.
      services.addBoottimeCBP(Class.forName("sun.net.www.protocol.http.HttpURLConnection"), new HttpUrlConnectionInstrumentor(enableRemoting));
      services.addBoottimeCBP(Class.forName("sun.net.www.protocol.http.HttpURLConnection$HttpInputStream"), new HttpucInputStreamInstrumentor());
      services.addBoottimeCBP(Class.forName("sun.net.www.protocol.http.HttpURLConnection$StreamingOutputStream"), new HttpucOutputStreamInstrumentor());
    } catch (ClassNotFoundException e) {
      log.warn("Failed to pach sun HttpURLConnection", e);
    }
    // The WebLogic classes are registered by name instead of by a loaded Class, so they are not
    // loaded here.
    services.addCBP("weblogic.net.http.HttpURLConnection", new WebLogicHttpUrlConnectionInstrumentor(enableRemoting));
    services.addCBP("weblogic.net.http.HttpsURLConnection", new WebLogicConnectInstrumentor(enableRemoting));
  }

  @Override
  public int getOrder() {
    return 2;
  }

}
