/*
 * Collects framework names reported during class processing and, on a fixed schedule, merges them
 * into the persisted set. Whenever the set grows, the whole set is sent as a SET event through the
 * reporter. Names only queue in PendingFrameworks until start has scheduled detect on the
 * executor's scheduler.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.util.Ref;

import java.util.Set;
import java.util.concurrent.TimeUnit;

@Singleton
public class FrameworkDetector {
  private static final Logger log = LoggerFactory.getLogger("DetectFramework");

  private final XRebelExecutorService executor;
  private final ReportedFrameworksStore reportedStore;
  private final RebelConfiguration configuration;
  private final PendingFrameworks pending = new PendingFrameworks();
  private final MixpanelReporter reporter;
  private final Ref<LicenseService> licenseRef;

  @Inject
  FrameworkDetector(
    XRebelExecutorService executor,
    ReportedFrameworksStore reportedStore,
    RebelConfiguration configuration,
    MixpanelReporter reporter,
    Ref<LicenseService> licenseRef)
  {
    this.reportedStore = reportedStore;
    this.executor = executor;
    this.configuration = configuration;
    this.reporter = reporter;
    this.licenseRef = licenseRef;
  }

  void start() {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        detect();
      }
    };
    // Delay and interval are taken as seconds; for example, 60 and 3600 run detect after one
    // minute and then hourly.
    executor.scheduler().scheduleAtFixedRate(task, configuration.frameworkReportInitialDelay, configuration.frameworkReportInterval, TimeUnit.SECONDS);
  }

  public void register(String framework) {
    pending.add(framework);
  }

  private void detect() {
    licenseRef.get();

    // Pending names are merged into this new set rather than into what read returns, which is an
    // empty or fixed-size list.
    Set<String> detected = SetFactory.newSet(reportedStore.read());
    // Nothing is written or sent unless a name is new. The event then carries every name detected
    // so far, not just the new ones.
    if (pending.drainTo(detected)) {
      reportedStore.write(detected);
      EncodedEvent encodedEvent = new EncodedEvent();
      encodedEvent.put("detected-frameworks", detected);
      reporter.enqueue(Event.SET, encodedEvent);
      log.debug("Total frameworks detected: {}", detected.size());
    }
  }
}
