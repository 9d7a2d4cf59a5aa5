/*
 * Registers class bytecode processors for Equinox framework classes, naming each target as a
 * string. Both BundleLoader names are given with a single boot-delegation processor, and the
 * container and framework classes get similar boot-delegation hooks. The launcher class loader
 * gets a child-first exclusion, and DefaultClassLoader gets the XrClassLoader interface plus a
 * local resource method.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

/**
 * Equinox container hooks.
 */
@Singleton
public class EquinoxCoreModule implements CoreModule {

    @Override
    public void initialize(BoottimeServices services) {
        services.addCBP(new String[]{
                "org.eclipse.osgi.internal.loader.BundleLoader",
                "org.eclipse.osgi.framework.internal.core.BundleLoader"},
                new EquinoxBootDelegationProcessor());
        services.addCBP(
                "org.eclipse.osgi.internal.framework.EquinoxContainer",
                new EquinoxContainerProcessor());
        services.addCBP(
                "org.eclipse.osgi.framework.internal.core.Framework",
                new EquinoxFrameworkProcessor());
        services.addCBP(
                "org.eclipse.osgi.launch.EquinoxFWClassLoader",
                new EquinoxChildFirstProcessor());
        services.addCBP(
                "org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader",
                new EquinoxClassLoaderProcessor());
    }
}
