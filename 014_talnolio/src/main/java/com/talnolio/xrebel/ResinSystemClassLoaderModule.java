/*
 * Ordered core module that registers ResinSystemClassLoaderCBP at initialization and returns 2
 * from getOrder.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

/**
 * Hooks the system class loader's class when it is com.caucho.loader.SystemClassLoader.
 */
@Singleton
public class ResinSystemClassLoaderModule implements OrderedCoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    // Compares the runtime class name of the system loader, so under any other loader nothing is
    // registered; on a match that Class object itself is hooked.
    if (ClassLoader.getSystemClassLoader().getClass().getName().equals("com.caucho.loader.SystemClassLoader")) {
      services.addBoottimeCBP(ClassLoader.getSystemClassLoader().getClass(), new ResinSystemClassLoaderCBP());
    }
  }

  @Override
  public int getOrder() {
    return 2;
  }

}
