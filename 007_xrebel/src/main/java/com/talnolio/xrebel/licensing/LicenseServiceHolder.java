/*
 * Lazily creates and holds one DefaultLicenseService, whose configuration is built from the
 * RebelConfiguration and preferences passed in. The service is built on the first call to
 * getLicenseService or get, or right away in the constructor when initializeOnStart is set. The
 * MixpanelEventSender is flushed immediately after that creation.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.AgentServices;
import com.talnolio.xrebel.MixpanelEventSender;
import com.talnolio.xrebel.ModuleProvider;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.conf.DefaultConfiguration;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.util.Ref;

public class LicenseServiceHolder implements Ref {

  private final XRebelRuntime runtime;
  private final RebelConfiguration configuration;
  private final Reporting reporting;
  private final XRebelExecutorService executorService;
  private final ModuleProvider hooks;
  private final PreferencesBridge preferences;
  private final AgentServices agentServices;
  private final MixpanelEventSender startupTask;

  /**
   * Volatile, so that isInitialized can read it without taking the lock that getLicenseService
   * holds while creating it.
   */
  private volatile LicenseService service;

  public LicenseServiceHolder(
      XRebelRuntime runtime,
      RebelConfiguration configuration,
      Reporting reporting,
      XRebelExecutorService executorService,
      PreferencesBridge preferences,
      ModuleProvider hooks,
      AgentServices agentServices,
      MixpanelEventSender startupTask
  ) {
    super();
    this.runtime = runtime;
    this.configuration = configuration;
    this.reporting = reporting;
    this.executorService = executorService;
    this.hooks = hooks;
    this.preferences = preferences;
    this.agentServices = agentServices;
    this.startupTask = startupTask;
    if (configuration.initializeOnStart) {
      getLicenseService();
    }
  }

  /**
   * Synchronized, so that concurrent first calls create only one service and flush the sender only
   * once per holder.
   */
  public final synchronized LicenseService getLicenseService() {
    if (this.service == null) {
      this.service = new DefaultLicenseService(
          this.runtime,
          new DefaultConfiguration(this.configuration, this.preferences),
          this.reporting,
          this.executorService,
          this.hooks,
          this.agentServices
      );
      this.startupTask.flushAsync();
    }
    return this.service;
  }

  @Override
  public boolean isInitialized() {
    // Unlike get, this does not create the service.
    return this.service != null;
  }

  @Override
  public Object get() {
    return getLicenseService();
  }

}
