/*
 * Buffers events in a list guarded by this object's lock and ships them in batches. postInitialize
 * schedules flush at a fixed rate of configuration.mixpanelDelay seconds, starting immediately,
 * and flushAsync submits one extra run on the same executor. Each flush sends only once licensing
 * is initialized, reporting is enabled and the license is active; if sending throws, only events
 * marked immediate move to the frontend EventQueue and the rest stay queued for the next run.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Singleton
public class MixpanelReporter implements EventSink {
  private static final Logger LOG = LoggerFactory.getLogger("Mixpanel");

  private final MixpanelDelivery sender;
  private final MixpanelTranslator translator;
  private final XRebelExecutorService executor;
  private final UserSettings userSettings;

  private final Runnable flushTask;

  private final RebelConfiguration configuration;
  private final EventQueue frontend;

  private final List<LicenseEvent> queue = ListFactory.create();

  private LicenseManager licenseSource;

  @Inject
  public MixpanelReporter(@Named("reporting") XRebelExecutorService executor, MixpanelTranslator translator,
                          RebelConfiguration configuration, UserSettings  userSettings, EventQueue frontend, MixpanelDelivery sender) {
    this.executor = executor;
    this.sender = sender;

    this.translator = translator;
    this.configuration = configuration;
    this.userSettings = userSettings;
    this.frontend = frontend;

    this.flushTask = new Runnable() {
      @Override
      public void run() {
        flush();
      }
    };
  }

  /**
   * Both catch branches divert immediate events to the frontend; the lock is not held across the
   * two steps, so events enqueued in between are also considered.
   */
  protected void flush() {
    try {
      sendQueued();
    } catch (IOException ex) {
      LOG.warn("Could not directly connect to Mixpanel. Forwarding events to frontend.", ex);
      flushToFrontend();
    } catch (Exception ex) {
      LOG.error("Failed to send Mixpanel queue.", ex);
      flushToFrontend();
    }
  }

  private synchronized void flushToFrontend() {
    Iterator<LicenseEvent> i = queue.iterator();
    while (i.hasNext()) {
      LicenseEvent event = i.next();
      if (event.immediate) {
        LOG.debug("Queue event in FE: {} {} {}", event.type, event.name, event.properties);
        frontend.add(new MixpanelEventFrontend(event.type, event.name, event.properties));
        i.remove();
      }
    }
  }

  @Override
  public void postInitialize() {
    LOG.debug("Initializing Mixpanel");

    executor.scheduledExecutor().scheduleAtFixedRate(flushTask, 0, configuration.mixpanelDelay, TimeUnit.SECONDS);
  }

  @Override
  public void enqueueSet(Map<String, Object> set, boolean immediate) {
    enqueue(new LicenseEvent(MixpanelEventType.SET, null, set, immediate));
  }

  @Override
  public void enqueueSet(Map<String, Object> set) {
    enqueue(new LicenseEvent(MixpanelEventType.SET, null, set));
  }

  @Override
  public void track(MixpanelEventName name, Map<String, Object> properties) {
    // Each track adds two entries: the TRACK event and a SET carrying the current time as
    // last-event-time.
    enqueue(new LicenseEvent(MixpanelEventType.TRACK, name, properties, false));
    touchLastEventTime();
  }

  @Override
  public synchronized void enqueue(LicenseEvent event) {
    LOG.debug("Enqueued Mixpanel event {} : {}", event.type, event.name);
    queue.add(event);
  }

  public synchronized void sendQueued() throws IOException {
    // If setLicense hasn't run, licenseSource is null and this throws NullPointerException, which
    // flush logs as an error before diverting immediate events.
    if (!licenseSource.isInitialized()) {
      LOG.debug("Licensing not initialized yet, postponing sending {} events.", queue.size());
      return;
    }

    if (!userSettings.isReportingEnabled()) {
      LOG.debug("Reporting is disabled, skipped sending {} events.", queue.size());
      // Disabled reporting discards the events instead of keeping them, unlike the two postponing
      // checks.
      queue.clear();
      return;
    }

    License license = licenseSource.getProvider().getLicense();

    if (!license.isActive()) {
      LOG.debug("License has not been activated, postponing sending {} events.", queue.size());
      return;
    }

    // The token is refreshed from EmailEncoder.sha256Base64 of the organization on each send that
    // passes the checks, before buildBatch reads it through toRequest.
    translator.setToken(EmailEncoder.sha256Base64(license.getOrganization()));

    if (!queue.isEmpty()) {
      LOG.debug("Delivering {} messages to Mixpanel", queue.size());
      // The queue is cleared only after send returns, so a failed send keeps every event; the lock
      // is held throughout, blocking enqueue during delivery.
      sender.send(buildBatch(queue));
      queue.clear();
    }
  }

  @Override
  public void flushAsync() {
    // Runs flush on the executor without waiting; it can overlap a scheduled run, and the lock on
    // sendQueued serializes the two.
    executor.scheduledExecutor().submit(flushTask);
  }

  private MixpanelBatch buildBatch(List<LicenseEvent> queue) {
    MixpanelBatch result = new MixpanelBatch();
    for (LicenseEvent event : queue) {
      result.add(translator.toRequest(event));
    }
    return result;
  }

  @Override
  public synchronized void setLicense(LicenseManager source) {
    this.licenseSource = source;
  }

  private void touchLastEventTime() {
    Map<String, Object> m = new HashMap<String, Object>();
    m.put("last-event-time", System.currentTimeMillis());
    enqueueSet(m, false);
  }
}
