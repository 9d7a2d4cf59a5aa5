package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

/**
 * GlassFish core module; at boot it registers a single class-loader hook.
 */
public class GlassfishCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    // Lets the webapp class loader hand XRebel classes over to the system class loader
    services.addCBP("org.glassfish.web.loader.WebappClassLoader", new WebappClassLoaderCBP());
  }

}
