package com.talnolio.xrebel;

import com.talnolio.xrebel.bootstrap.NoOpListener;
import com.talnolio.xrebel.bundled.com.google.inject.name.Names;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.ConfigSource;
import com.talnolio.xrebel.conf.ConfigSourceLoader;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.TempDirResolver;
import com.talnolio.xrebel.container.ContainerIdentifier;
import com.talnolio.xrebel.sdk.logging.EarlyLogger;
import com.talnolio.xrebel.logging.LogOutputSettings;
import com.talnolio.xrebel.logging.LoggingConfigurator;
import com.talnolio.xrebel.logging.sdk.InternalLoggingConfiguration;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.io.File;

/**
 * Wires the command line run: logging and configuration are built eagerly while the module is
 * configured, not lazily by injection.
 */
public class CliGuiceModule extends XRebelPluginModule {

  public CliGuiceModule() {
    super(XRebelPluginType.CLI);
  }

  @Override
  protected void configure() {
    // Logging is prepared before any configuration is loaded, so messages from loading have
    // somewhere to go.
    LoggingSetup.prepare();
    XRebelRuntimeImpl runtime = new XRebelRuntimeImpl();
    File defaultTempDir = new TempDirResolver(runtime.getHomeDir()).resolve();
    ConfigSource pc = new ConfigSourceLoader(runtime).load();

    RebelConfiguration config = new RebelConfiguration(new PropertySourceReader(pc), defaultTempDir);
    // The runtime gets its configuration before logging is configured from it.
    runtime.setConfiguration(config);

    InternalLoggingConfiguration logConfig = new InternalLoggingConfiguration(config.propertyReader);
    LoggingStreams streams = LoggingStreams.createDefault();
    LoggingConfigurator.configure(logConfig, new LogOutputSettings(runtime, config.tempDir, streams.stdOut, streams.stdErr, "updater"), streams.logWriter);

    Logger cliLogger = LoggerFactory.getLogger("XRebel");
    // Anything buffered by the early logger is redirected to the real logger once logging is
    // ready.
    EarlyLogger.getInstance().setTarget(cliLogger);

    UserSettingsManager userSettingsManager = UserSettingsManager.create(config);

    bind(XRebelRuntime.class).toInstance(runtime);
    bind(RebelConfiguration.class).toInstance(config);

    // Three named pools with sizes 10, 2 and 5; injection points must use these exact names.
    bind(XRebelExecutorService.class).annotatedWith(Names.named("default")).toInstance(new XRebelExecutorService("default", 10, config));
    bind(XRebelExecutorService.class).annotatedWith(Names.named("reporting")).toInstance(new XRebelExecutorService("reporting", 2, config));
    bind(XRebelExecutorService.class).annotatedWith(Names.named("timeout")).toInstance(new XRebelExecutorService("timeout", 5, config));

    bind(UserSettingsManager.class).toInstance(userSettingsManager);
    bind(UserSettings.class).toInstance(userSettingsManager.getSettings());
    // Event tracking is replaced by a listener that does nothing on the command line.
    bind(EventTracker.class).toInstance(new NoOpListener());
    bind(ServerInfo.class).to(ContainerIdentifier.class);
  }

}
