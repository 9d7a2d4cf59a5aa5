/*
 * Registers ResinSystemClassLoaderCBP as a boot-time processor for the system class loader's
 * class. It does this only when that class is named com.caucho.loader.SystemClassLoader; otherwise
 * initialize does nothing.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;

@com.talnolio.xrebel.bundled.com.google.inject.r
public class ResinCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    if (ClassLoader.getSystemClassLoader().getClass().getName().equals("com.caucho.loader.SystemClassLoader")) {
      boottimeServices.addBoottimeCBP(ClassLoader.getSystemClassLoader().getClass(), new ResinSystemClassLoaderCBP());
    }
  }

}
