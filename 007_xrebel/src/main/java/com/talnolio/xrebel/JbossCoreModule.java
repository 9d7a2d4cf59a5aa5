/*
 * Pairs three JBoss class loader classes, each named as a string, with one class bytecode
 * processor apiece. The pairings are registered through the boot-time services when initialize
 * runs, so no JBoss class needs to be loaded to set them up.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

/**
 * CBP hooks for JBoss.
 */
@Singleton
public class JbossCoreModule implements CoreModule {

    @Override
    public void initialize(BoottimeServices services) {
        services.addCBP(
                "org.jboss.modules.ConcurrentClassLoader",
                new JavarebelResourceCBP());
        services.addCBP(
                "org.jboss.modules.ModuleClassLoader",
                new XrClassLoaderFindResourceCBP());
        services.addCBP(
                "org.jboss.classloader.spi.base.BaseClassLoader",
                new XrClassLoaderLocalResourceCBP());
    }
}
