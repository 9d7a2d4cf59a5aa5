package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.ConfigurationService;
import com.talnolio.xrebel.MixpanelReporter;
import com.talnolio.xrebel.ReportingService;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.RuntimeSettingsImpl;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.util.Ref;

public class LicensingProvider implements Ref {

  private final XRebelRuntime runtime;
  private final RebelConfiguration configuration;
  private final Reporting reporting;
  private final XRebelExecutorService executorService;
  private final ConfigurationService configurationService;
  private final PreferencesBridge preferences;
  private final ReportingService reportingService;
  private final MixpanelReporter mixpanelReporter;

  private volatile LicenseService licenseService;

  public LicensingProvider(XRebelRuntime runtime, RebelConfiguration configuration, Reporting reporting,
                           XRebelExecutorService executorService, PreferencesBridge preferences,
                           ConfigurationService configurationService, ReportingService reportingService,
                           MixpanelReporter mixpanelReporter
  ) {
    this.runtime = runtime;
    this.configuration = configuration;
    this.reporting = reporting;
    this.executorService = executorService;
    this.configurationService = configurationService;
    this.preferences = preferences;
    this.reportingService = reportingService;
    this.mixpanelReporter = mixpanelReporter;

    if (configuration.licensingEager) {
      getLicenseService();
    }
  }

  public final synchronized LicenseService getLicenseService() {
    if (licenseService == null) {
      licenseService = new LicenseManager(runtime, new RuntimeSettingsImpl(configuration, preferences), reporting,
        executorService, configurationService, reportingService);
      mixpanelReporter.scheduleFlush();
    }
    return licenseService;
  }

  @Override
  public boolean isInitialized() {
    return licenseService != null;
  }

  @Override
  public Object get() {
    return getLicenseService();
  }
}
