/*
 * Collects usage events in an in-memory list and sends them to Mixpanel in batches, both on a
 * fixed schedule started by postInitialize and on demand through flushAsync. Each flush checks, in
 * order, that licensing is initialized, that reporting is enabled and that the license is active.
 * It then hands the license email to the converter as the primary token and converts and sends all
 * pending events in one delivery. enqueue and flush share the instance lock, so events added
 * during a send wait and are not cleared unsent. setLicenseRef must be called before the first
 * flush runs.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.modules.PostInitializable;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.sdk.util.Ref;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Enqueues messages for sending them asynchronously to Mixpanel
 */
@Singleton
public class MixpanelEventSender implements PostInitializable {
  private static final Logger logger = LoggerFactory.getLogger("Mixpanel");

  public static enum Channel {PRIMARY, IDE}

  private final MixpanelClient client;
  private final MixpanelEventConverter eventConverter;
  private final UserSettings userSettings;
  private final XRebelExecutorService executorService;
  private final Runnable flushTask;
  private final RebelConfiguration configuration;

  private final List<QueuedEvent> pendingEvents = ArrayListFactory.create();
  private Ref<LicenseService> licenseRef;

  @Inject
  public MixpanelEventSender(XRebelExecutorService executorService, MixpanelClient client, MixpanelEventConverter eventConverter, RebelConfiguration configuration, UserSettings userSettings) {
    this.executorService = executorService;
    this.client = client;
    this.eventConverter = eventConverter;
    this.configuration = configuration;
    this.userSettings = userSettings;

    flushTask = new Runnable() {
      @Override
      public void run() {
        // Catching here keeps the fixed-rate schedule alive, since a task that throws would stop
        // its later runs.
        try {
          flush();
        } catch (Exception e) {
          logger.error("Failed to send Mixpanel queue.", e);
        }
      }
    };
  }

  @Override
  public void postInitialize() {
    logger.debug("Initializing Mixpanel");
    // The first run is immediate, then one runs every mixpanelFlushIntervalSeconds.
    executorService.getExecutor().scheduleAtFixedRate(flushTask, 0, configuration.mixpanelFlushIntervalSeconds, TimeUnit.SECONDS);
  }

  public void enqueue(Channel channel, UsageEvent event) {
    enqueue(channel, event, null);
  }

  public void enqueue(UsageEvent event, JsonObject properties) {
    enqueue(Channel.PRIMARY, event, properties);
  }

  public synchronized void enqueue(Channel channel, UsageEvent event, JsonObject properties) {
    logger.debug("Enqueued Mixpanel event {} to {}", event, channel);
    pendingEvents.add(new QueuedEvent(channel, event, properties));
  }

  public synchronized void flush() throws IOException {
    if (!licenseRef.isInitialized()) {
      logger.debug("Licensing not initialized yet, postponing sending {} events.", pendingEvents.size());
      return;
    }
    if (!userSettings.isReportingEnabled()) {
      logger.debug("Reporting is disabled, skipped sending {} events.", pendingEvents.size());
      // With reporting off, pending events are discarded rather than kept. The licensing and
      // activation checks, by contrast, keep events for a later flush.
      pendingEvents.clear();
      return;
    }
    License license = licenseRef.get().getLicense();
    if (!license.isActive()) {
      logger.debug("License has not been activated, postponing sending {} events.", pendingEvents.size());
      return;
    }
    // Must come before buildBatch, because the converter reads the primary token while converting
    // PRIMARY events.
    eventConverter.setPrimaryToken(license.getEmail());
    if (!pendingEvents.isEmpty()) {
      logger.debug("Delivering {} messages to Mixpanel", pendingEvents.size());
      client.send(buildBatch(pendingEvents));
      // Reached only if send returns normally; if it throws IOException, the events stay queued
      // and are retried on the next flush.
      pendingEvents.clear();
    }
  }

  public void flushAsync() {
    executorService.getExecutor().submit(flushTask);
  }

  private MixpanelDelivery buildBatch(List<QueuedEvent> events) {
    MixpanelDelivery msg = new MixpanelDelivery();
    for (QueuedEvent event : events) {
      msg.add(eventConverter.convert(event));
    }
    return msg;
  }

  public void setLicenseRef(Ref<LicenseService> licenseRef) {
    this.licenseRef = licenseRef;
  }
}
