/*
 * Collects framework names reported at runtime and periodically merges them into the persisted
 * list of reported frameworks. recordFramework only queues a name in the pending set. The task
 * started by schedule later reads the stored names and drains the pending ones into that copy.
 * When draining reports a change, it writes the merged set back to ReportedFrameworksStore and
 * sends it as a SET usage event. Until schedule has been called, queued names stay pending and
 * nothing is stored or sent.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.sdk.util.Ref;

import java.util.Set;
import java.util.concurrent.TimeUnit;

@Singleton
public class FrameworkDetector {
  private static final Logger log = LoggerFactory.getLogger("DetectFramework");

  private final XRebelExecutorService executor;
  private final ReportedFrameworksStore frameworkStore;
  private final RebelConfiguration configuration;
  private final PendingNameSet changeTracker = new PendingNameSet();
  private final MixpanelEventSender eventDispatcher;
  private final Ref <LicenseService> licenseRef;


  @Inject
  FrameworkDetector(XRebelExecutorService executor,
                    ReportedFrameworksStore frameworkStore,
                    RebelConfiguration configuration,
                    MixpanelEventSender eventDispatcher,
                    Ref<LicenseService> licenseRef) {
    this.frameworkStore = frameworkStore;
    this.executor = executor;
    this.configuration = configuration;
    this.eventDispatcher = eventDispatcher;
    this.licenseRef = licenseRef;
  }

  void schedule() {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        detectFrameworks();
      }
    };

    // The first run happens after frameworkDetectionDelay seconds and later runs start every
    // frameworkDetectionInterval seconds, both read from the configuration at the moment schedule
    // is called.
    executor.getExecutor().scheduleAtFixedRate(task,
            configuration.frameworkDetectionDelay,
            configuration.frameworkDetectionInterval,
            TimeUnit.SECONDS);
  }

  public void recordFramework(String framework) {
    changeTracker.addPending(framework);
  }

  private void detectFrameworks() {
    licenseRef.get();

    // The stored names are copied into a fresh set, so the store's list is not changed in place.
    Set<String> frameworks = SetFactory.newSet(frameworkStore.getReportedFrameworks());
    // When drainTo returns false the store is left untouched and no event is sent.
    if (changeTracker.drainTo(frameworks)) {
      frameworkStore.setReportedFrameworks(frameworks);
      EventProperties payload = new EventProperties();
      payload.put("detected-frameworks", frameworks);
      eventDispatcher.send(UsageEvent.SET, payload);

      log.debug("Total frameworks detected: {}", frameworks.size());
    }
  }
}
