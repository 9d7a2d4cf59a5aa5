/*
 * Attaches one Felix boot-delegation processor to three candidate class names from different Felix
 * package paths. Each of the three is named as a string, so no Felix class has to be loaded to
 * register the hook.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

/**
 * Felix OSGi framework hooks.
 */
@Singleton
public class FelixCoreModule implements CoreModule {

	@Override
    public void initialize(BoottimeServices services) {
        services.addCBP(new String[] {
                        "org.apache.felix.framework.searchpolicy.ModuleImpl",
                        "org.apache.felix.framework.ModuleImpl",
                        "org.apache.felix.framework.BundleWiringImpl"},
                new FelixBootDelegationProcessor());
    }
}
