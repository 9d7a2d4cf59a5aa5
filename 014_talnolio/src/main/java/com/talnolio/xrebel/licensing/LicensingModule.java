/*
 * Ties licensing into the module lifecycle: boot-time initialize does nothing, lazyInitialize
 * initializes the license manager, and postInitialize hands that manager to the event sink and
 * then post-initializes the sink.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.EventSink;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.modules.PostInitializable;

@Singleton
public class LicensingModule implements CoreModule, LazyInitializable, PostInitializable {

    private final EventSink postInitializer;
    private final LicenseManager licensingSettings;

    @Inject
    public LicensingModule(EventSink postInitializer, LicenseManager licensingSettings) {
        this.postInitializer = postInitializer;
        this.licensingSettings = licensingSettings;
    }


    @Override
    public void initialize(BoottimeServices hub) {
    }

    @Override
    public void postInitialize() {
        // The sink is given the manager before its own post-initialization step runs.
        postInitializer.setLicense(licensingSettings);
        postInitializer.postInitialize();
    }

    @Override
    public void lazyInitialize() {
        licensingSettings.initialize();
    }
}
