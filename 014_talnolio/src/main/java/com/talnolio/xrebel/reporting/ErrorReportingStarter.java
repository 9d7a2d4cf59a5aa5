package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.BugsnagConf;
import com.talnolio.xrebel.ErrorReporter;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.GuidProvider;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the error reporter once the plug-ins are up: it sends the errors the agent logs (and
 * those logged before it started) to the error report service, while reporting is enabled.
 */
@Singleton
public class ErrorReportingStarter implements PostInitializable {
  private final RebelConfiguration configuration;
  private final XRebelRuntime runtime;
  private final UserSettings settings;
  private final GuidProvider guidProvider;

  @Inject
  public ErrorReportingStarter(RebelConfiguration configuration, XRebelRuntime runtime, UserSettings settings, GuidProvider guidProvider) {
    this.configuration = configuration;
    this.runtime = runtime;
    this.settings = settings;
    this.guidProvider = guidProvider;
  }

  /**
   * Runs after every plug-in is initialized, so the injected services are ready.
   */
  @Override
  public void postInitialize() {
    // Attached to every report. The values are read once, here.
    Map<String, Object> runtimeMetadata = new HashMap<String, Object>();
    runtimeMetadata.put("java.version", System.getProperty("java.version"));
    runtimeMetadata.put("os.name", System.getProperty("os.name"));
    // settings.isReportingEnabled() and the GUID are each read once, at this point.
    ErrorReporter reporter = new ErrorReporter(new BugsnagConf(configuration.bugsnagStagingKey, configuration.bugsnagProductionKey, configuration.bugsnagEndpoint,
        settings.isReportingEnabled(), guidProvider.getGuid(), runtime, runtimeMetadata, Collections.<String, String>emptyMap()));
    // The static instance is set before start(), so it points to this reporter by the time the
    // reporter runs.
    ErrorReporter.setInstance(reporter);
    reporter.start();
  }
}
