/*
 * Declares the agent's core service graph as a module for the bundled Guice. It binds the given
 * PluginEnablementChecker as an instance and links interfaces to implementations, such as
 * IOCollector and IOProvider to IOManager. It also declares multibinder sets that are empty or
 * hold one entry, together with an overridable StackProvider default. The remaining concrete
 * services get untargeted bindings, so the injector builds each one from its own class.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.container.ContainerIdentifier;
import com.talnolio.xrebel.ConfigModule;
import com.talnolio.xrebel.conf.ConfigurationListener;
import com.talnolio.xrebel.ContextRef;
import com.talnolio.xrebel.CollectorService;
import com.talnolio.xrebel.ListenerRegistry;
import com.talnolio.xrebel.LazyModule;
import com.talnolio.xrebel.LogEntryExporter;
import com.talnolio.xrebel.ModuleRegistry;
import com.talnolio.xrebel.Obfuscator;
import com.talnolio.xrebel.PluginEnablementChecker;
import com.talnolio.xrebel.PreferencesProvider;
import com.talnolio.xrebel.RequestTracker;
import com.talnolio.xrebel.ServerInfo;
import com.talnolio.xrebel.ServerInfoCollector;
import com.talnolio.xrebel.TraceCollector2;
import com.talnolio.xrebel.util.AgentLocker;
import com.talnolio.xrebel.UpdateChecker;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.logging.ThrowableFormatter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOProvider;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.sdk.stacktrace.StackProvider;
import com.talnolio.xrebel.sdk.util.Ref;
import com.talnolio.xrebel.sql.parsing.FallbackSqlParser;
import com.talnolio.xrebel.sql.parsing.SqlParseCache;
import com.talnolio.xrebel.sql.parsing.SqlParsingService;
import com.talnolio.xrebel.traces.stack.ThreadStackProvider;

public class ServiceModule extends AbstractModule {

  private final PluginEnablementChecker runtime;

  public ServiceModule(PluginEnablementChecker runtime) {
    this.runtime = runtime;
  }

  @Override
  public void configure() {
    // The only instance binding: wherever PluginEnablementChecker is requested, the injector
    // supplies exactly this object.
    bind(PluginEnablementChecker.class).toInstance(runtime);
    bind(RequestTracker.class);
    bind(Obfuscator.class);
    bind(ThrowableFormatter.class);

    // IOCollector and IOProvider below are linked to this binding, so both resolve through
    // IOManager's own binding and any scope that class declares.
    bind(IOManager.class);
    bind(IOCollector.class).to(IOManager.class);
    bind(IOProvider.class).to(IOManager.class);

    // OptionalBinder lets another module set the StackProvider value. When none does, the default
    // ThreadStackProvider is used as a singleton.
    com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder.newOptionalBinder(
        binder(),
        StackProvider.class)
        .setDefault()
        .to(ThreadStackProvider.class)
        .in(com.talnolio.xrebel.bundled.com.google.inject.Singleton.class);

    // The anonymous Key subclass captures the generic type Ref<PreferencesProvider>, which a plain
    // class literal cannot express.
    bind(new Key<Ref<PreferencesProvider>>() {
    }).to(ContextRef.class);
    // Declaring these sets without entries means Set<CoreModule> and Set<RequestContextListener>
    // can still be injected, as empty sets, when no other module contributes to them.
    Multibinder.newSetBinder(binder(), CoreModule.class);
    Multibinder.newSetBinder(binder(), RequestContextListener.class);
    bind(ServerInfo.class).to(ContainerIdentifier.class);

    bind(LogEntryExporter.class);
    bind(FallbackSqlParser.class);
    bind(SqlParseCache.class);
    bind(SqlParsingService.class);
    bind(RequestContextListeners.class);
    bind(CollectorService.class).to(UpdateChecker.class);
    bind(UpdateChecker.class);
    bind(ModuleRegistry.class);
    bind(TraceCollector2.class);
    bind(ConfigModule.class);
    // ConfigModule is bound on its own and is also added to the ConfigurationListener set. The set
    // entry links to that binding, and LazyModule is handled the same way for LazyInitializable.
    Multibinder.newSetBinder(binder(), ConfigurationListener.class).addBinding().to(ConfigModule.class);
    bind(ListenerRegistry.class);
    bind(LazyModule.class);
    Multibinder.newSetBinder(binder(), LazyInitializable.class).addBinding().to(LazyModule.class);
    bind(ServerInfoCollector.class);
    bind(AgentLocker.class);
  }

}
