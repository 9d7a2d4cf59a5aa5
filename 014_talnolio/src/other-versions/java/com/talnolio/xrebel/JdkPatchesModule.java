/*
 * Registers the bytecode processors for JDK classes at boot time. The three SSL processors are
 * registered only when there is no jrebelVersion setting or VersionComparator.isOlder("7.0.4", it)
 * holds. The Proxy processor is always registered. The lambda processor is registered whenever
 * InnerClassLambdaMetafactory can be loaded, and it receives the same version string, which may be
 * null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;
import com.talnolio.xrebel.util.VersionComparator;

import java.lang.reflect.Proxy;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Registers bytecode patches for JDK classes.
 */
@Singleton
public class JdkPatchesModule implements OrderedCoreModule {

  private static final Logger log = LoggerFactory.getLogger("JdkPatches");

  @Override
  public void initialize(BoottimeServices services) {
    String jrebelVersion = (String) AgentSettings.INSTANCE.getSettings().get("jrebelVersion");

    // SSL patches depend on the JRebel version
    if (jrebelVersion == null || VersionComparator.isOlder("7.0.4", jrebelVersion)) {
      services.register("javax.net.ssl.SSLSocketFactory$DefaultFactoryHolder", new SSLSocketFactoryPatch());
      services.register(SSLSocketFactory.class, new SslTransformsProcessor());
      services.register(HttpsURLConnection.class, new SslDefaultFactoryProcessor());
    }

    services.register(Proxy.class, new ProxyClassProcessor());

    try {
      // Looked up by name because the class is package-private in java.lang.invoke. If it is
      // absent, the error is logged and the registrations already made stand.
      services.register(Class.forName("java.lang.invoke.InnerClassLambdaMetafactory"),
              new LambdaInnerClassProcessor(jrebelVersion));
    } catch (ClassNotFoundException e) {
      log.error("InnerClassLambdaMetafactory not found", e);
    }
  }

  @Override
  public int getOrder() {
    return 2;
  }
}
