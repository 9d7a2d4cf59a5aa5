/*
 * Declares the core Guice bindings: a few concrete services, preferences from a new
 * UserRootPreferences instance, and an always-start request filter. It routes the IO interfaces to
 * IOManager and sets a default stack provider. It also adds binding sets and empty optional slots
 * for listener interfaces. The tracing filter is bound only when the registry reports the traces
 * plug-in as enabled, so PluginMetadataRegistry must be initialized before configure runs, as
 * buildModules does.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.LazyProviderHolder;
import com.talnolio.xrebel.PreferencesProvider;
import com.talnolio.xrebel.UserRootPreferences;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.collectors.AlwaysStartFilter;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.modules.BaseXRebelModule;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PluginMetadataRegistry;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.reporting.SecurityManagerReporter;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOProvider;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.traces.TracingFilter;
import com.talnolio.xrebel.sdk.traces.XRebelTracingFilter;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.stats.IOQueryListener2;
import com.talnolio.xrebel.stats.RequestContextListener2;
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.traces.sdk.StackProvider;
import com.talnolio.xrebel.traces.stack.TraceStackProvider;

public class XRebelGuiceModule extends BaseXRebelModule {

    @Override
    public void configure() {
        // Untargeted bindings register these concrete classes themselves with the injector.
        bind(SecurityManagerReporter.class);

        bind(StatsManager.class);

        bind(LazyProviderHolder.class);

        bind(PreferencesProvider.class).toInstance(new UserRootPreferences());

        bind(RequestContextFilter.class).to(AlwaysStartFilter.class);

        bind(IOManager.class);
        // Both interfaces link to the IOManager binding above, so they resolve the way IOManager
        // does and share one instance only if IOManager is singleton-scoped.
        bind(IOCollector.class).to(IOManager.class);
        bind(IOProvider.class).to(IOManager.class);

        // setDefault lets a plug-in replace the stack provider with setBinding; without one,
        // TraceStackProvider is used as a singleton.
        OptionalBinder.newOptionalBinder(binder(), StackProvider.class).setDefault()
                .to(TraceStackProvider.class)
                .in(Singleton.class);

        bindingSetOf(CoreModule.class);
        bindingSetOf(RequestContextListener.class);

        // Filled by the plug-ins that listen (async, traces, remote events, statistics); absent otherwise.
        OptionalBinder.newOptionalBinder(binder(), AsyncRequestListener.class);
        // An optional binder with no default injects as absent until some module sets a binding
        // for it.
        OptionalBinder.newOptionalBinder(binder(), IOQueryListener.class);
        OptionalBinder.newOptionalBinder(binder(), IOQueryListener2.class);
        OptionalBinder.newOptionalBinder(binder(), WebServiceCallListener.class);
        OptionalBinder.newOptionalBinder(binder(), ExceptionsReporting.class);
        OptionalBinder.newOptionalBinder(binder(), RequestContextListener2.class);

        // Without the traces plug-in, TracingFilter gets no binding from this module.
        if (PluginMetadataRegistry.getInstance().isEnabled(XRebelPluginType.TRACES)) {
            bind(TracingFilter.class).to(XRebelTracingFilter.class);
        }
    }
}
