/*
 * Builds the agent's core services and binds them for dependency injection, then starts the worker
 * executors. The constructor sets up logging and the console logger and flushes early buffered
 * messages. It then creates shared objects that configure binds as fixed instances, so consumers
 * get the same registry, module loader, boot-time services and settings. postInitialize needs the
 * injector built from this module to exist already, because it looks the executors up through it.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.AgentAccess;
import com.talnolio.xrebel.BindingHolder;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.ClassDumper;
import com.talnolio.xrebel.EventProcessor;
import com.talnolio.xrebel.EventSink;
import com.talnolio.xrebel.EventSinkImpl;
import com.talnolio.xrebel.InstanceRegistry;
import com.talnolio.xrebel.LicenseStore;
import com.talnolio.xrebel.LongValueProvider;
import com.talnolio.xrebel.OperatingSystemMemoryProvider;
import com.talnolio.xrebel.ProfilingConfigRegistry;
import com.talnolio.xrebel.StartupNotifier;
import com.talnolio.xrebel.SettingsManager;
import com.talnolio.xrebel.TemporaryStorageProvider;
import com.talnolio.xrebel.TimeTracker;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.ServerInfo;
import com.talnolio.xrebel.ContainerService;
import com.talnolio.xrebel.bundled.com.google.inject.Binder;
import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.Module;
import com.talnolio.xrebel.bundled.com.google.inject.name.Names;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.TraceEnablementChecker;
import com.talnolio.xrebel.sdk.logging.EarlyLogger;
import com.talnolio.xrebel.RebelLogger;
import com.talnolio.xrebel.RuntimeLoggingConfig;
import com.talnolio.xrebel.LogSettings;
import com.talnolio.xrebel.logging.sdk.InternalLoggingConfiguration;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.logging.sdk.console.StandardConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.StandardMirroringConsoleLogger;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.unsafe.UnsafeMemManager;
import com.talnolio.xrebel.modules.DependentModuleLoader;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.container.ContainerIdentifier;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.reporting.EventQueue;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Map;

/**
 * Binds the services required by the agent.
 */
public class RuntimeModule implements Module, PostInitializable {

  private final XRebelRuntime runtime;
  private final SettingsManager settings;

  private final Instrumentation instrumentation;
  private final DependentModuleLoader moduleLoader;
  /**
   * Its retransformTargets map is bound in configure as an injectable generic map.
   */
  final InstrumentingBoottimeServices bootstrapServices;
  private final ProfilingConfigRegistry registry;
  private final BindingHolder bindingHolder;

  final RebelConfiguration configuration;
  final StartupLogger runtimeLogger;

  RuntimeModule(Instrumentation instrumentation, XRebelRuntime runtime, LoggingStreams streams, RebelConfiguration configuration) {
    this.runtime = runtime;
    this.configuration = configuration;
    this.instrumentation = instrumentation;
    InternalLoggingConfiguration loggingSettings = new InternalLoggingConfiguration(configuration.loggingSettings);
    File logfile = RebelLogger.initialize(loggingSettings, new RuntimeLoggingConfig(runtime, this.configuration.logDirectory, streams.stdOut, streams.stdErr), streams.logWriter);
    // With stdout disabled, the console logger is left unchanged. Otherwise the plain console
    // logger is used when logToConsole is set, and the mirroring variant, which is also given the
    // "Console" logger, is used when it is not.
    if (loggingSettings.stdoutEnabled) {
      if (loggingSettings.logToConsole) {
        ConsoleLoggerImpl.setInstance(new StandardConsoleLogger(streams, "XRebel: "));
      } else {
        ConsoleLoggerImpl.setInstance(new StandardMirroringConsoleLogger(streams, "XRebel: ", LoggerFactory.getLogger("Console")));
      }
    }
    Logger root = LoggerFactory.getLogger("XRebel");
    // The early logger buffers messages until this point; it must be given the root logger only
    // after RebelLogger.init has set up the log targets, or the buffered messages would go nowhere.
    EarlyLogger.getInstance().flushAndStartForwardingTo(root); // since we have a logger available now, we'll redirect the early buffered log messages

    // The dumper is shared by the boot-time services and their configurer. The storage backs the
    // module loader.
    ClassDumper dumper = new ClassDumper(this.configuration);
    TemporaryStorageImpl storage = new TemporaryStorageImpl(runtime, this.configuration);
    moduleLoader = new DependentModuleLoader(storage);

    // The binding holder wraps this same registry, which configure also binds directly, so users
    // of either see one registry object.
    registry = new ProfilingConfigRegistry();
    bindingHolder = new BindingHolder(registry);
    bootstrapServices = new InstrumentingBoottimeServices(this.instrumentation,
        dumper,
        moduleLoader,
        bindingHolder);
    // Created after the console logger is chosen above, so it captures the final console instance.
    runtimeLogger = new StartupLogger(runtime, ConsoleLoggerImpl.getInstance());

    // RebelLogger.init can return null when no log file is written, so the file is reported only
    // when both a file exists and logging is enabled.
    if (logfile != null && LogSettings.isLoggingEnabled()) {
      runtimeLogger.logLogFile(logfile);
    }
    // No reference to either configurer is kept. Any effect they have comes from their
    // constructors, which receive the instrumentation or the boot-time services built above.
    new InstrumentationConfigurer(instrumentation, this.configuration);
    new BoottimeServicesConfigurer(
        bootstrapServices,
        this.configuration,
        new ConfigurationAccessor(configuration),
        dumper
    );
    // configure binds this one object as both SettingsManager and TraceEnablementChecker, and
    // exposes its user settings separately.
    this.settings = SettingsManager.create(this.configuration);
  }
  
  @Override
  public void configure(Binder binder) {
    // Circular dependencies fail instead of being resolved through proxies. Every injected type
    // must be bound here, which is why plain binds such as EventProcessor and LicenseStore appear
    // without targets.
    binder.disableCircularProxies();
    binder.requireExplicitBindings();
    
    binder.bind(XRebelRuntime.class).toInstance(runtime);
    binder.bind(RebelConfiguration.class).toInstance(configuration);
    binder.bind(BoottimeServices.class).toInstance(bootstrapServices);
    binder.bind(Instrumentation.class).toInstance(instrumentation);

    // These bindings map an interface to a class that the injector constructs, unlike the
    // toInstance bindings, which hand out objects built in the constructor.
    binder.bind(MemManager.class).to(UnsafeMemManager.class);
    binder.bind(ModuleLoader.class).toInstance(moduleLoader);
    binder.bind(EventQueue.class).to(DefaultEventQueue.class);

    // Each executor is created here but not started. Its name lets postInitialize fetch this exact
    // instance.
    binder.bind(XRebelExecutorService.class).annotatedWith(Names.named("default")).toInstance(new XRebelExecutorService("default", 10, configuration));
    binder.bind(XRebelExecutorService.class).annotatedWith(Names.named("reporting")).toInstance(new XRebelExecutorService("reporting", 2, configuration));
    binder.bind(XRebelExecutorService.class).annotatedWith(Names.named("timeout")).toInstance(new XRebelExecutorService("timeout", 5, configuration));

    binder.bind(EventSink.class).to(EventSinkImpl.class);
    binder.bind(EventProcessor.class);
    binder.bind(InstanceRegistry.class).toInstance(new InstanceRegistry());

    binder.bind(LicenseStore.class);
    // The anonymous Key subclass keeps the full generic type, so injecting Map<Class<?>,
    // List<BytecodeProcessor>> yields the boot-time services' retransformTargets map itself.
    binder.bind(new Key<Map<Class<?>, List<BytecodeProcessor>>>() {
    }).toInstance(bootstrapServices.retransformTargets);

    binder.bind(SettingsManager.class).toInstance(settings);
    binder.bind(TraceEnablementChecker.class).toInstance(settings);
    binder.bind(UserSettings.class).toInstance(settings.getUserSettings());
    // One StartupLogger serves both keys, so startup notifications and startup logging go through
    // the same object.
    binder.bind(StartupNotifier.class).toInstance(runtimeLogger);
    binder.bind(StartupLogger.class).toInstance(runtimeLogger);

    binder.bind(TimeTracker.class);
    binder.bind(PreferencesBridge.class);
    binder.bind(AgentResourceLoader.class).toInstance(AgentAccess.getResourceLoader());
    binder.bind(TemporaryStorageProvider.class).to(TemporaryStorageImpl.class);
    binder.bind(LongValueProvider.class).to(OperatingSystemMemoryProvider.class);
    binder.bind(ServerInfo.class).to(ContainerIdentifier.class);
    binder.bind(ContainerService.class);
    binder.bind(ProfilingConfigRegistry.class).toInstance(registry);
    binder.bind(BindingHolder.class).toInstance(bindingHolder);
  }

  @Override
  public void postInitialize() {
    // Looks up the same executor instances bound in configure and starts them. This requires the
    // injector that XRebelInjector returns to have been built already.
    Injector injector = XRebelInjector.get();
    injector.getInstance(Key.get(XRebelExecutorService.class, Names.named("default"))).start();
    injector.getInstance(Key.get(XRebelExecutorService.class, Names.named("reporting"))).start();
    injector.getInstance(Key.get(XRebelExecutorService.class, Names.named("timeout"))).start();
  }
}
