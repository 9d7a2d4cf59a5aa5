package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.LongValueProvider;
import com.talnolio.xrebel.OperatingSystemMemoryProvider;
import com.talnolio.xrebel.memblock.MemManager;
import com.talnolio.xrebel.memblock.unsafe.UnsafeMemManager;
import com.talnolio.xrebel.AgentAccess;
import com.talnolio.xrebel.BindingHolder;
import com.talnolio.xrebel.BundledLoggerFactory;
import com.talnolio.xrebel.ClassDumper;
import com.talnolio.xrebel.ProductRuntime;
import com.talnolio.xrebel.EventSink;
import com.talnolio.xrebel.EventSinkImpl;
import com.talnolio.xrebel.ProfilingConfigRegistry;
import com.talnolio.xrebel.RuntimeLoggingConfig;
import com.talnolio.xrebel.ServerInfo;
import com.talnolio.xrebel.SettingsManager;
import com.talnolio.xrebel.StartupNotifier;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.XRebelRuntimeInfo;
import com.talnolio.xrebel.bundled.com.google.inject.Binder;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.Module;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Names;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.TraceEnablementChecker;
import com.talnolio.xrebel.logging.RebelLogger;
import com.talnolio.xrebel.logging.XRebelLog;
import com.talnolio.xrebel.logging.sdk.InternalLoggingConfiguration;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.logging.sdk.console.StandardConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.StandardMirroringConsoleLogger;
import com.talnolio.xrebel.modules.DependentModuleLoader;
import com.talnolio.xrebel.reporting.EventQueue;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.ModuleLoader;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.reporting.ReportingQueue;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.util.AgentResourceLoader;
import com.talnolio.xrebel.sdk.logging.EarlyLogger;
import com.talnolio.xrebel.sdk.unsafe.UnsafeProvider;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Map;

/**
 * The agent's core in one JVM: what premain hands over (instrumentation, runtime, configuration)
 * and the parts its start-up sets going. Start-up runs in this order: the log (so everything after
 * it is recorded), the banner, the boot-time services that register the class transformer, then
 * the plug-ins (InjectorBootstrap), whose injector has this context as its root module.
 */
public class AgentContext implements Module {

  public final Instrumentation instrumentation;
  public final ProductRuntime runtime;
  public final UnsafeProvider unsafeProvider;
  public final ServerInfo serverInfo;
  public final RebelConfiguration configuration;

  /**
   * Runs the start-up; premain calls it once, after the context is installed.
   */
  public final Runnable startup = new Runnable() {
    @Override
    public void run() {
      start();
    }
  };

  /**
   * These fields stay null until start() sets them; volatile so the values written during start-up
   * are seen by threads that read them later.
   */
  volatile InstrumentingBoottimeServices bootstrapServices;
  private volatile XRebelRuntimeInfo runtimeInfo;
  private volatile DependentModuleLoader moduleLoader;
  private volatile BindingHolder bindingHolder;
  private volatile ProfilingConfigRegistry profilingConfigRegistry;
  private volatile StartupLogger startupLogger;
  private volatile File logFile;
  private volatile SettingsManager settings;

  public AgentContext(Instrumentation instrumentation, ProductRuntime runtime, UnsafeProvider unsafeProvider,
      ServerInfo serverInfo, RebelConfiguration configuration) {
    this.instrumentation = instrumentation;
    this.runtime = runtime;
    this.unsafeProvider = unsafeProvider;
    this.serverInfo = serverInfo;
    this.configuration = configuration;
  }

  /**
   * Null until start() has created the boot-time services.
   */
  public InstrumentingBoottimeServices getBootServices() {
    return bootstrapServices;
  }

  /**
   * The log file being written, or null when logging is off.
   */
  public File getLogFile() {
    return logFile;
  }

  /**
   * The order is fixed: logging first so later steps are logged, runtimeInfo configured before the
   * banner that prints it, and the plug-ins last because configure() reads every field set here.
   */
  private void start() {
    LoggingStreams streams = LoggingStreams.createDefault();
    ConsoleLogger console = startLogging(streams);
    Logger log = LoggerFactory.getLogger("XRebel");

    runtimeInfo = new XRebelRuntimeInfo();
    runtimeInfo.applyConfiguration(configuration);
    startupLogger = new StartupLogger(runtimeInfo, console);
    startupLogger.logBanner();
    // The log file line is shown only when a file was opened and the log is enabled.
    if (logFile != null && XRebelLog.isEnabled()) {
      startupLogger.logLogFile(logFile);
    }
    ClassDumper dumper = new ClassDumper(configuration);
    moduleLoader = new DependentModuleLoader(new TemporaryStorageImpl(runtimeInfo, configuration));
    profilingConfigRegistry = new ProfilingConfigRegistry();
    bindingHolder = new BindingHolder(profilingConfigRegistry);
    // Needs the dumper, module loader and binding holder created just above.
    bootstrapServices = new InstrumentingBoottimeServices(instrumentation, dumper, moduleLoader, bindingHolder);
    // configure() calls settings.getUserSettings(), so settings must be set before startPlugins
    // runs.
    settings = SettingsManager.create(configuration);
    log.info("Class transformer registered: {} (retransform {}supported)", bootstrapServices.getTransformer(),
        bootstrapServices.isRetransformEnabled() ? "" : "not ");

    startPlugins(log, console);
  }

  /**
   * The plug-ins are built with the services bound in configure(); if building them fails, the
   * agent runs with its transformer only.
   */
  private void startPlugins(Logger log, ConsoleLogger console) {
    // Catching Throwable keeps Errors from plug-in loading from ending start-up; the console shows
    // only the exception class, while the log gets the full stack.
    try {
      InjectorBootstrap.start(this);
      log.info("Plug-ins started");
    } catch (Throwable failure) {
      log.error("Plug-ins not started", failure);
      console.showWarning("Plug-ins not started: {}", failure.getClass().getName());
    }
  }

  /**
   * The services the plug-ins are built with: the ones this context holds.
   */
  @Override
  public void configure(Binder binder) {
    // Valid only after start() has run: before that, settings and bootstrapServices are null and
    // the calls on them throw.
    binder.bind(RebelConfiguration.class).toInstance(configuration);
    binder.bind(Instrumentation.class).toInstance(instrumentation);
    binder.bind(XRebelRuntime.class).toInstance(runtimeInfo);
    binder.bind(com.talnolio.xrebel.sdk.XRebelRuntime.class).toInstance(runtime);
    binder.bind(ServerInfo.class).toInstance(serverInfo);
    binder.bind(BoottimeServices.class).toInstance(bootstrapServices);
    binder.bind(ModuleLoader.class).toInstance(moduleLoader);
    // The anonymous Key keeps the full generic type, so this map is bound under its own key rather
    // than a plain Map.
    binder.bind(new Key<Map<Class<?>, List<BytecodeProcessor>>>() {
    }).toInstance(bootstrapServices.retransformTargets);
    binder.bind(ProfilingConfigRegistry.class).toInstance(profilingConfigRegistry);
    binder.bind(BindingHolder.class).toInstance(bindingHolder);
    binder.bind(StartupLogger.class).toInstance(startupLogger);
    // One StartupLogger instance answers for both types.
    binder.bind(StartupNotifier.class).toInstance(startupLogger);

    // The services of RuntimeModule (which is not in the build yet).
    binder.bind(EventQueue.class).to(DefaultEventQueue.class);
    binder.bind(EventSink.class).to(EventSinkImpl.class);
    // Scoped as a singleton, so every Reporting user shares one event queue.
    binder.bind(Reporting.class).to(ReportingQueue.class).in(Singleton.class);
    XRebelExecutorService defaultExecutor = new XRebelExecutorService("default", 10, configuration);
    // The unnamed binding and the "default" name share this one executor, so injecting either
    // gives the same object.
    binder.bind(XRebelExecutorService.class).toInstance(defaultExecutor);
    binder.bind(XRebelExecutorService.class).annotatedWith(Names.named("default")).toInstance(defaultExecutor);
    binder.bind(XRebelExecutorService.class).annotatedWith(Names.named("reporting")).toInstance(new XRebelExecutorService("reporting", 2, configuration));
    binder.bind(XRebelExecutorService.class).annotatedWith(Names.named("timeout")).toInstance(new XRebelExecutorService("timeout", 5, configuration));
    binder.bind(SettingsManager.class).toInstance(settings);
    // The same SettingsManager also answers for TraceEnablementChecker.
    binder.bind(TraceEnablementChecker.class).toInstance(settings);
    binder.bind(UserSettings.class).toInstance(settings.getUserSettings());
    binder.bind(AgentResourceLoader.class).toInstance(AgentAccess.getResourceLoader());
    binder.bind(MemManager.class).to(UnsafeMemManager.class);
    binder.bind(LongValueProvider.class).to(OperatingSystemMemoryProvider.class);
  }

  /**
   * Opens the log under the configured log directory, turns on the agent's loggers and picks the
   * console output; log lines kept before this point are written out now.
   */
  private ConsoleLogger startLogging(LoggingStreams streams) {
    InternalLoggingConfiguration loggingSettings = new InternalLoggingConfiguration(configuration.loggingSettings);
    logFile = RebelLogger.initialize(configuration.loggingSettings,
        new RuntimeLoggingConfig(runtime, configuration.logDirectory, streams.stdOut, streams.stdErr), streams.logWriter);
    // Turned on only after RebelLogger.initialize has opened the log.
    BundledLoggerFactory.enableRealLoggers();
    // When stdout is off, no console logger is set here, and the one returned below is whatever
    // ConsoleLoggerImpl already holds.
    if (loggingSettings.stdoutEnabled) {
      if (loggingSettings.logToConsole) {
        ConsoleLoggerImpl.setInstance(new StandardConsoleLogger(streams, "XRebel: "));
      } else {
        ConsoleLoggerImpl.setInstance(new StandardMirroringConsoleLogger(streams, "XRebel: ", LoggerFactory.getLogger("Console")));
      }
    }
    // Lines kept by EarlyLogger are written out now, then forwarded to the "XRebel" logger.
    EarlyLogger.getInstance().flushAndStartForwardingTo(LoggerFactory.getLogger("XRebel"));
    return ConsoleLoggerImpl.getInstance();
  }
}
