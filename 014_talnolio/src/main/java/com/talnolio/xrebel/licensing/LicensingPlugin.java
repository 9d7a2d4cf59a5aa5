/*
 * Guice module for the licensing subsystem. It registers LicensingModule as a core module, binds
 * licensing interfaces to their implementations and binds several concrete classes directly. It
 * also declares an optional EventQueue binding and builds an assisted-inject factory for
 * license-server clients.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.bundled.com.google.inject.assistedinject.FactoryModuleBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.BrowserInstallEventReporter;
import com.talnolio.xrebel.InstallEventListener;
import com.talnolio.xrebel.AutoActivation;
import com.talnolio.xrebel.LicenseSettings;
import com.talnolio.xrebel.RebelLicenseSettings;
import com.talnolio.xrebel.DesktopBrowser;
import com.talnolio.xrebel.LicenseServerApi;
import com.talnolio.xrebel.LicenseServerApiFactory;
import com.talnolio.xrebel.LicenseServerConfig;
import com.talnolio.xrebel.DefaultLicenseServerConfiguration;
import com.talnolio.xrebel.LicenseServerClient;
import com.talnolio.xrebel.LicenseSourceFinder;
import com.talnolio.xrebel.FileLicenseLoader;
import com.talnolio.xrebel.conf.DefaultConfiguration;
import com.talnolio.xrebel.conf.RebelEnvironment;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

/**
 * The plugin defines bindings to set up the licensing subsystem.
 */
public class LicensingPlugin extends XRebelPluginModule {
    /**
     * Registers the module under the LICENSING plugin type.
     */
    public LicensingPlugin() {
        super(XRebelPluginType.LICENSING);
    }

    @Override
    protected void configure() {
        bindToCoreModule(LicensingModule.class);
        // Two manager interfaces coexist: LicenseManager resolves to LicensingServiceImpl and
        // LicenseManager2 to the singleton LicenseManagerImpl.
        bind(LicenseManager.class).to(LicensingServiceImpl.class);
        bind(LicenseManager2.class).to(LicenseManagerImpl.class);
        bind(LicenseSettings.class).to(RebelLicenseSettings.class);
        bind(InstallEventListener.class).to(BrowserInstallEventReporter.class);

        // Untargeted bindings let Guice build these concrete classes through their own
        // constructors, with scope taken from their class annotations.
        bind(LicenseSourceFinder.class);
        bind(RebelEnvironment.class).to(DefaultConfiguration.class);
        bind(DesktopBrowser.class);
        bind(AutoActivation.class);
        bind(FileLicenseLoader.class);
        bind(LicenseTrialSource.class);
        bind(GuidProvider.class);

        bind(LicenseServerConfig.class).to(DefaultLicenseServerConfiguration.class);

        // the event queue binding is optional
        OptionalBinder.newOptionalBinder(binder(), com.talnolio.xrebel.reporting.EventQueue.class);

        // The generated LicenseServerApiFactory returns LicenseServerClient instances typed as
        // LicenseServerApi. Guice fills their injected dependencies, while the factory method's
        // arguments supply the assisted ones.
        install(new FactoryModuleBuilder()
                .implement(LicenseServerApi.class, LicenseServerClient.class)
                .build(LicenseServerApiFactory.class));
    }
}
