/*
 * Guice module for the CLI plugin that builds runtime information and configuration, brings up
 * logging, and then binds shared singletons. The order matters: runtime info comes first, then the
 * metadata directory and properties, then a RebelConfiguration that is applied back to the runtime
 * info. RebelLogger is then initialised with log output labelled "updater", and buffered early log
 * messages are flushed to the real logger. Only after that are the runtime, configuration, three
 * named executor services, settings, a no-op event sink and ContainerIdentifier as
 * ContainerService bound.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bootstrap.NoOpEventListener;
import com.talnolio.xrebel.bundled.com.google.inject.name.Names;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.MetadataDirectoryLocator;
import com.talnolio.xrebel.conf.PropertyMapSource;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.RebelPropertiesLoader;
import com.talnolio.xrebel.container.ContainerIdentifier;
import com.talnolio.xrebel.sdk.logging.EarlyLogger;
import com.talnolio.xrebel.logging.LogOutputConfiguration;
import com.talnolio.xrebel.logging.sdk.InternalLoggingConfiguration;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.io.File;

public class CliModule extends XRebelPluginModule {

  public CliModule() {
    super(XRebelPluginType.CLI);
  }

  @Override
  protected void configure() {
    // Real loggers are enabled before RebelLogger is initialised and before the logger lookup below.
    BundledLoggerFactory.enableRealLoggers();

    XRebelRuntimeInfo runtimeInfo = new XRebelRuntimeInfo();
    // The metadata directory depends on the product codename, so runtimeInfo must exist before the
    // directory is located.
    File metadataDirectory = new MetadataDirectoryLocator(runtimeInfo.getProductCodename()).getMetadataDirectory();

    PropertyMapSource propertyMapSource = new RebelPropertiesLoader(runtimeInfo).loadConfiguration();

    RebelConfiguration configuration = new RebelConfiguration(new PropertySourceReader(propertyMapSource), metadataDirectory);
    // Applied after the configuration is built, so later readers of runtimeInfo, including the
    // logging setup below, see configured values.
    runtimeInfo.applyConfiguration(configuration);

    InternalLoggingConfiguration internalLoggingConfiguration = new InternalLoggingConfiguration(configuration.propertySource);
    final LoggingStreams loggingStreams = LoggingStreams.createDefault();
    // Logging reads the same property source and metadata directory as the configuration, and
    // writes through the default stdout, stderr and log-writer streams.
    RebelLogger.initialize(
        internalLoggingConfiguration,
        new LogOutputConfiguration(runtimeInfo, configuration.metadataDirectory, loggingStreams.stdOut, loggingStreams.stdErr, "updater"),
        loggingStreams.logWriter);
    Logger logger = LoggerFactory.getLogger("XRebel");
    // The logger is handed to EarlyLogger only after RebelLogger is initialised.
    EarlyLogger.getInstance().flushAndStartForwardingTo(logger);

    // Created after logging is initialised, so any messages it emits reach the real logger rather
    // than the early buffer.
    SettingsManager settingsManager = SettingsManager.create(configuration);
    bind(XRebelRuntime.class).toInstance(runtimeInfo);
    bind(RebelConfiguration.class).toInstance(configuration);
    // The three executors differ only by name and the number passed (10, 2, 5); injection points
    // choose one by the @Named value "default", "reporting" or "timeout".
    bind(XRebelExecutorService.class).annotatedWith(Names.named("default")).toInstance(new XRebelExecutorService("default", 10, configuration));
    bind(XRebelExecutorService.class).annotatedWith(Names.named("reporting")).toInstance(new XRebelExecutorService("reporting", 2, configuration));
    bind(XRebelExecutorService.class).annotatedWith(Names.named("timeout")).toInstance(new XRebelExecutorService("timeout", 5, configuration));
    bind(SettingsManager.class).toInstance(settingsManager);
    // UserSettings is bound to the object held by the same settingsManager, so both bindings share
    // one settings state.
    bind(UserSettings.class).toInstance(settingsManager.getUserSettings());
    bind(EventSink.class).toInstance(new NoOpEventListener());

    // Bound with to rather than toInstance, so Guice constructs ContainerIdentifier itself when
    // ContainerService is requested.
    bind(ContainerService.class).to(ContainerIdentifier.class);
  }
}
