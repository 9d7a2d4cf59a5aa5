/*
 * Buffers reporting events in memory and ships them in batches on a shared scheduled executor.
 * postInitialize starts a repeating flush and scheduleFlush requests an extra one; both run the
 * same task, which logs failures instead of propagating them. Enqueueing and flushing synchronize
 * on the reporter, so the queue is never appended to while a flush reads it. A flush sends only
 * once licensing is ready, reporting is enabled and the license is active, and it tags primary
 * events with the license email before encoding.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.sdk.util.Ref;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Singleton
public class MixpanelReporter implements PostInitializable {

  private static final Logger log = LoggerFactory.getLogger("Mixpanel");

  private final BatchSender sender;
  private final EventEncoder encoder;
  private final XRebelExecutorService executor;
  private final Runnable flushTask;
  private final UserSettings settings;
  private final RebelConfiguration configuration;
  /**
   * Must be set through setLicenseRef before the first flush runs, because flush reads it before
   * anything else.
   */
  private Ref<LicenseService> licenseRef;
  private final List<MixpanelEvent2> queue = ListFactory.newList();

  @Inject
  public MixpanelReporter(XRebelExecutorService executor, BatchSender sender,
                          EventEncoder encoder, RebelConfiguration configuration,
                          UserSettings settings) {

    this.executor = executor;
    this.sender = sender;
    this.encoder = encoder;
    this.configuration = configuration;
    this.settings = settings;

    flushTask = new Runnable() {
      @Override
      public void run() {
        try {
          flush();
        } catch (Exception e) {
          log.error("Failed to send Mixpanel queue.", e);
        }
      }
    };
  }

  @Override
  public void postInitialize() {
    log.debug("Initializing Mixpanel");

    // Zero initial delay runs the first flush right away; the period is
    // configuration.mixpanelDelay seconds, and a non-positive period makes scheduleAtFixedRate
    // throw IllegalArgumentException.
    executor.getExecutor().scheduleAtFixedRate(flushTask, 0L, configuration.mixpanelDelay,
            TimeUnit.SECONDS);
  }

  public void enqueue(Event event) {
    this.enqueue(event, null);
  }

  public void enqueue(Destination destination, Event event) {
    this.enqueue(destination, event, null);
  }

  public void enqueue(Event event, EncodedEvent encoded) {
    this.enqueue(Destination.PRIMARY, event, encoded);
  }

  /**
   * A null encoded value means the event carries no extra properties.
   */
  public synchronized void enqueue(Destination destination, Event event, EncodedEvent encoded) {
    log.debug("Enqueued Mixpanel event {} to {}", event, destination);
    queue.add(new MixpanelEvent2(destination, event, encoded));
  }

  public synchronized void flush() throws IOException {

    if (!licenseRef.isInitialized()) {
      log.debug("Licensing not initialized yet, postponing sending {} events.", queue.size());
      return;
    }

    // Disabled reporting drops the buffered events, unlike the licensing checks around it, which
    // keep them for a later flush.
    if (!settings.isReportingEnabled()) {
      log.debug("Reporting is disabled, skipped sending {} events.", queue.size());
      queue.clear();
      return;
    }

    License license = licenseRef.get().getLicense();

    if (!license.isActive()) {
      log.debug("License has not been activated, postponing sending {} events.", queue.size());
      return;
    }

    encoder.setInstallId(license.getEmail());

    if (!queue.isEmpty()) {
      log.debug("Delivering {} messages to Mixpanel", queue.size());
      // The queue is cleared only after send returns, so when send throws, every buffered event
      // stays queued and is sent again on the next flush.
      sender.send(buildBatch(queue));
      queue.clear();
    }
  }

  @SuppressWarnings("rawtypes")
  public void scheduleFlush() {
    executor.getExecutor().submit(flushTask);
  }

  private EventBatch buildBatch(List<MixpanelEvent2> queue) {
    EventBatch batch = new EventBatch();
    for (MixpanelEvent2 event : queue) {
      batch.add(encoder.encode(event));
    }
    return batch;
  }

  public void setLicenseRef(Ref<LicenseService> licenseRef) {
    this.licenseRef = licenseRef;
  }

  public enum Destination {
    PRIMARY,
    IDE
  }
}
