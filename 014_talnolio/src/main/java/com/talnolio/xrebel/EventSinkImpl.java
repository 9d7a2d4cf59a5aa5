package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.reporting.EventQueue;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventName;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Queues usage events and sends them in batches to the analytics service (the setting
 * xrebel.mixpanel.url; without it batches are built but not sent), first at once and then every
 * xrebel.mixpanel.flush_interval_sec seconds.
 */
@Singleton
public class EventSinkImpl implements EventSink {
  /**
   * All log lines of this class go to the logger named "Mixpanel".
   */
  private static final Logger logger = LoggerFactory.getLogger("Mixpanel");

  private final XRebelExecutorService executorService;
  private final MixpanelTranslator translator;
  private final RebelConfiguration configuration;
  private final UserSettings userSettings;
  private final EventQueue frontendQueue;
  private final Runnable flushTask;

  /**
   * Guarded by this object's monitor; enqueue and flush are both synchronized.
   */
  private final List<LicenseEvent> pendingEvents = new ArrayList<LicenseEvent>();
  private volatile LicenseManager licenseManager;

  @Inject
  public EventSinkImpl(XRebelExecutorService executorService, MixpanelTranslator translator, RebelConfiguration configuration,
      UserSettings userSettings, EventQueue frontendQueue) {
    this.executorService = executorService;
    this.translator = translator;
    this.configuration = configuration;
    this.userSettings = userSettings;
    this.frontendQueue = frontendQueue;

    // The task catches everything because an exception escaping a scheduleAtFixedRate task would
    // cancel all later runs. Failures are only logged.
    flushTask = new Runnable() {
      @Override
      public void run() {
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
    // The first flush runs at once. An interval of zero or less makes scheduleAtFixedRate throw
    // IllegalArgumentException.
    executorService.getExecutor().scheduleAtFixedRate(flushTask, 0, configuration.mixpanelFlushIntervalSeconds, TimeUnit.SECONDS);
  }

  @Override
  public void enqueueSet(Map<String, Object> properties, boolean immediate) {
    enqueue(new LicenseEvent(MixpanelEventType.SET, null, properties, immediate));
  }

  @Override
  public void enqueueSet(Map<String, Object> properties) {
    enqueueSet(properties, false);
  }

  @Override
  public void track(MixpanelEventName eventName, Map<String, Object> properties) {
    enqueue(new LicenseEvent(MixpanelEventType.TRACK, eventName, properties));
  }

  @Override
  public synchronized void enqueue(LicenseEvent event) {
    logger.debug("Enqueued Mixpanel event {} {}", event.type, event.name);
    pendingEvents.add(event);
  }

  @Override
  public void flushAsync() {
    // The same task as the scheduled one; errors are logged, not returned to the caller.
    executorService.getExecutor().submit(flushTask);
  }

  @Override
  public void setLicense(LicenseManager licenseManager) {
    this.licenseManager = licenseManager;
  }

  /**
   * Events stay queued while licensing isn't ready or the license is inactive. With reporting
   * disabled they are dropped.
   */
  synchronized void flush() throws IOException {
    // Not set yet counts as not initialized (the twins hold the licence in a Ref that is empty until set).
    if (licenseManager == null || !licenseManager.isInitialized()) {
      logger.debug("Licensing not initialized yet, postponing sending {} events.", pendingEvents.size());
      return;
    }
    // Disabled reporting drops the queue instead of postponing it.
    if (!userSettings.isReportingEnabled()) {
      logger.debug("Reporting is disabled, skipped sending {} events.", pendingEvents.size());
      pendingEvents.clear();
      return;
    }
    License license = licenseManager.getLicense();
    if (!license.isActive()) {
      logger.debug("License has not been activated, postponing sending {} events.", pendingEvents.size());
      return;
    }
    // Events are tracked under the license e-mail.
    translator.setToken(license.getEmail());
    deliver();
  }

  /**
   * Sends the queued events as one batch. When the service does not take it, the events marked
   * immediate go to the browser UI's queue and the others wait for the next flush.
   */
  synchronized void deliver() throws IOException {
    // An empty queue sends no request.
    if (pendingEvents.isEmpty()) {
      return;
    }
    logger.debug("Delivering {} messages to Mixpanel", pendingEvents.size());
    List<MixpanelRequest> batch = new ArrayList<MixpanelRequest>();
    for (LicenseEvent event : pendingEvents) {
      // Every event is translated before anything is sent. If a translation throws, nothing is
      // sent and the queue stays as it was.
      batch.add(translator.toRequest(event));
    }
    try {
      send(batch.toString());
    } catch (IOException e) {
      // Removal goes through the iterator because removing from the list inside the loop would
      // throw ConcurrentModificationException.
      for (Iterator<LicenseEvent> it = pendingEvents.iterator(); it.hasNext(); ) {
        LicenseEvent event = it.next();
        if (event.immediate) {
          frontendQueue.enqueue(new MixpanelEventFrontend(event.type, event.name, event.properties, true));
          it.remove();
        }
      }
      // Rethrown so the flush task logs the failure. Events that are not immediate stay queued.
      throw e;
    }
    // Also reached when no URL is set and send returned without posting, so those events are
    // dropped.
    pendingEvents.clear();
  }

  private void send(String batch) throws IOException {
    // No URL configured counts as a successful send.
    if (configuration.mixpanelUrl == null) {
      return;
    }
    HttpURLConnection conn = (HttpURLConnection) new URL(configuration.mixpanelUrl).openConnection();
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/json");
    // The same timeout, in milliseconds, covers both connecting and reading.
    conn.setConnectTimeout(configuration.connectionTimeout);
    conn.setReadTimeout(configuration.connectionTimeout);
    OutputStream out = conn.getOutputStream();
    try {
      out.write(batch.getBytes(StandardCharsets.UTF_8));
    } finally {
      out.close();
    }
    int status = conn.getResponseCode();
    conn.disconnect();
    // Only 2xx is accepted: 204 / 100 is 2, 404 / 100 is 4. A reply that is not valid HTTP gives
    // -1, and -1 / 100 is 0.
    if (status / 100 != 2) {
      throw new IOException("Events refused with HTTP " + status);
    }
  }
}
