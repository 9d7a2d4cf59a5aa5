/*
 * At boot, when the JVM's system class loader is com.caucho.loader.SystemClassLoader, registers
 * ResinSystemClassLoaderCBP to transform that loader's class; with any other system class loader
 * it does nothing.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class ResinCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    if (ClassLoader.getSystemClassLoader().getClass().getName().equals("com.caucho.loader.SystemClassLoader")) {
      services.addBoottimeCBP(ClassLoader.getSystemClassLoader().getClass(), new ResinSystemClassLoaderCBP());
    }
  }

}
