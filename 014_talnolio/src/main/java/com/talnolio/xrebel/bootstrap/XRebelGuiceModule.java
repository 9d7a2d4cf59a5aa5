package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.LazyProviderHolder;
import com.talnolio.xrebel.PreferencesProvider;
import com.talnolio.xrebel.UserRootPreferences;
import com.talnolio.xrebel.collectors.AlwaysStartFilter;
import com.talnolio.xrebel.modules.BaseXRebelModule;
import com.talnolio.xrebel.modules.PluginMetadataRegistry;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.reporting.SecurityManagerReporter;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.traces.TracingFilter;
import com.talnolio.xrebel.sdk.traces.XRebelTracingFilter;
import com.talnolio.xrebel.stats.StatsManager;

public class XRebelGuiceModule extends BaseXRebelModule {

    @Override
    public void configure() {
        bind(SecurityManagerReporter.class);

        bind(StatsManager.class);

        bind(LazyProviderHolder.class);

        bind(PreferencesProvider.class).toInstance(new UserRootPreferences());

        bind(RequestContextFilter.class).to(AlwaysStartFilter.class);

        // TracingFilter is bound only when traces are enabled, so injecting it otherwise fails.
        if (PluginMetadataRegistry.getInstance().isEnabled(XRebelPluginType.TRACES)) {
            bind(TracingFilter.class).to(XRebelTracingFilter.class);
        }
    }

}
