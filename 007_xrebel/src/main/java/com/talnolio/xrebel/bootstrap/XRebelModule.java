/*
 * Guice module with the shared bindings: the given PluginFilter as an instance, several services
 * bound as themselves, IO and stack providers, the preferences holder and the SQL parsing
 * services. It also declares empty set binders for core modules and request context listeners.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.PreferencesProviderHolder;
import com.talnolio.xrebel.PluginFilter;
import com.talnolio.xrebel.XRebelEnablementChecker;
import com.talnolio.xrebel.PreferencesProvider;
import com.talnolio.xrebel.DataObfuscator;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOProvider;
import com.talnolio.xrebel.sdk.logging.StackTracePrinter;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.sdk.util.Ref;
import com.talnolio.xrebel.sql.parsing.FallbackSqlParser;
import com.talnolio.xrebel.sql.parsing.SqlParseCache;
import com.talnolio.xrebel.sql.parsing.SqlParsingService;
import com.talnolio.xrebel.traces.stack.CurrentStackProvider;

public class XRebelModule extends AbstractModule {

    private final PluginFilter config;

    public XRebelModule(PluginFilter config) {
        this.config = config;
    }

    @Override
    public void configure() {
        bind(PluginFilter.class).toInstance(config);
        bind(XRebelEnablementChecker.class);
        bind(DataObfuscator.class);

        bind(StackTracePrinter.class);

        bind(IOManager.class);
        // IOCollector and IOProvider are linked to IOManager's binding, so both resolve through
        // it. Whether they share one object depends on IOManager's scope.
        bind(IOCollector.class).to(IOManager.class);
        bind(IOProvider.class).to(IOManager.class);

        // Another module can replace this default with setBinding on an OptionalBinder; without
        // one, CurrentStackProvider is used as a singleton.
        com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder.newOptionalBinder(binder(), StackProvider.class).setDefault()
                .to(CurrentStackProvider.class)
                .in(com.talnolio.xrebel.bundled.com.google.inject.Singleton.class);

        // The Key is an anonymous subclass so Guice sees the full type Ref<PreferencesProvider>.
        bind(new Key<Ref<PreferencesProvider>>(){}).to(PreferencesProviderHolder.class);

        // Declaring the set binders lets Set<CoreModule> and Set<RequestContextListener> be
        // injected even when no module adds to them; they are then empty.
        Multibinder.newSetBinder(binder(), CoreModule.class);
        Multibinder.newSetBinder(binder(), RequestContextListener.class);

        bind(FallbackSqlParser.class);
        bind(SqlParseCache.class);
        bind(SqlParsingService.class);

        bind(RequestContextListeners.class);
    }

}
