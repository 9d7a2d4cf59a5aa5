/*
 * Registers one bytecode processor for each of three JBoss class loader classes, named by their
 * fully qualified names: the JBoss Modules concurrent and module class loaders and the older base
 * class loader.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class JBossModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    services.addCBP("org.jboss.modules.ConcurrentClassLoader", new JavarebelResourceCBP());
    services.addCBP("org.jboss.modules.ModuleClassLoader", new XrClassLoaderFindResourceCBP());
    services.addCBP("org.jboss.classloader.spi.base.BaseClassLoader", new XrClassLoaderLocalResourceCBP());
  }


}
