package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.BindingHolder;
import com.talnolio.xrebel.BundledLoggerFactory;
import com.talnolio.xrebel.ClassDumper;
import com.talnolio.xrebel.ProductRuntime;
import com.talnolio.xrebel.ProfilingConfigRegistry;
import com.talnolio.xrebel.RuntimeLoggingConfig;
import com.talnolio.xrebel.ServerInfo;
import com.talnolio.xrebel.XRebelRuntimeInfo;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logging.RebelLogger;
import com.talnolio.xrebel.logging.XRebelLog;
import com.talnolio.xrebel.logging.sdk.InternalLoggingConfiguration;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.logging.sdk.console.StandardConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.StandardMirroringConsoleLogger;
import com.talnolio.xrebel.modules.DependentModuleLoader;
import com.talnolio.xrebel.sdk.logging.EarlyLogger;
import com.talnolio.xrebel.sdk.unsafe.UnsafeProvider;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * The agent's core in one JVM: what premain hands over (instrumentation, runtime, configuration)
 * and the parts its start-up sets going. Start-up runs in this order: the log (so everything after
 * it is recorded), the banner, then the boot-time services that register the class transformer.
 */
public class AgentContext {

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

  private volatile InstrumentingBoottimeServices bootServices;
  private volatile File logFile;

  public AgentContext(Instrumentation instrumentation, ProductRuntime runtime, UnsafeProvider unsafeProvider,
      ServerInfo serverInfo, RebelConfiguration configuration) {
    this.instrumentation = instrumentation;
    this.runtime = runtime;
    this.unsafeProvider = unsafeProvider;
    this.serverInfo = serverInfo;
    this.configuration = configuration;
  }

  public InstrumentingBoottimeServices getBootServices() {
    return bootServices;
  }

  /**
   * The log file being written, or null when logging is off.
   */
  public File getLogFile() {
    return logFile;
  }

  private void start() {
    LoggingStreams streams = LoggingStreams.createDefault();
    ConsoleLogger console = startLogging(streams);
    Logger log = LoggerFactory.getLogger("XRebel");

    new BlankMessageReporter(runtime).logBannerToConsole(console);
    if (logFile != null && XRebelLog.isEnabled()) {
      console.showInfo("Starting logging to file: " + logFile.getAbsolutePath());
    }

    XRebelRuntimeInfo runtimeInfo = new XRebelRuntimeInfo();
    runtimeInfo.applyConfiguration(configuration);
    ClassDumper dumper = new ClassDumper(configuration);
    DependentModuleLoader moduleLoader = new DependentModuleLoader(new TemporaryStorageImpl(runtimeInfo, configuration));
    BindingHolder bindingHolder = new BindingHolder(new ProfilingConfigRegistry());
    bootServices = new InstrumentingBoottimeServices(instrumentation, dumper, moduleLoader, bindingHolder);
    log.info("Class transformer registered: {} (retransform {}supported)", bootServices.getMainTransformer(),
        bootServices.isRetransformEnabled() ? "" : "not ");
  }

  /**
   * Opens the log under the configured log directory, turns on the agent's loggers and picks the
   * console output; log lines kept before this point are written out now.
   */
  private ConsoleLogger startLogging(LoggingStreams streams) {
    InternalLoggingConfiguration loggingSettings = new InternalLoggingConfiguration(configuration.loggingSettings);
    logFile = RebelLogger.initialize(configuration.loggingSettings,
        new RuntimeLoggingConfig(runtime, configuration.logDirectory, streams.stdOut, streams.stdErr), streams.logWriter);
    BundledLoggerFactory.enableRealLoggers();
    if (loggingSettings.stdoutEnabled) {
      if (loggingSettings.logToConsole) {
        ConsoleLoggerImpl.setInstance(new StandardConsoleLogger(streams, "XRebel: "));
      } else {
        ConsoleLoggerImpl.setInstance(new StandardMirroringConsoleLogger(streams, "XRebel: ", LoggerFactory.getLogger("Console")));
      }
    }
    EarlyLogger.getInstance().flushAndStartForwardingTo(LoggerFactory.getLogger("XRebel"));
    return ConsoleLoggerImpl.getInstance();
  }
}
