/*
 * Reports the Couchbase server version once as a Mixpanel SET event. The first call to
 * reportServerVersion flips the started flag and submits a task to the reporting executor. The
 * task resolves the version through ServerSettings, which may probe servers over HTTP, and
 * enqueues the event. Later calls do nothing, even if that task failed; failures are only logged
 * at debug level.
 */
package com.talnolio.xrebel.couchbase.stats;

import com.talnolio.xrebel.MapFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.sdk.ServerSettings;
import com.talnolio.xrebel.reporting.EventQueue;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;
import com.talnolio.xrebel.sdk.protocol.MixpanelEventType;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class CouchbaseVersionReporting {

  private static final Logger log = LoggerFactory.getLogger("Couchbase");

  private final AtomicBoolean started = new AtomicBoolean(false);

  private final EventQueue reporter;
  private final XRebelExecutorService executorService;
  private final ServerSettings serverSettings;

  @Inject
  CouchbaseVersionReporting(EventQueue reporter,
                            @Named("reporting") XRebelExecutorService executorService,
                            ServerSettings serverSettings) {
    this.reporter = reporter;
    this.executorService = executorService;
    this.serverSettings = serverSettings;
  }

  public void reportServerVersion() {
    // compareAndSet lets exactly one caller submit, even when calls race.
    if (started.compareAndSet(false, true)) {
      // Runs off the caller's thread because getServerInfo may block on HTTP probes until their
      // timeouts.
      executorService.executor().submit(new Runnable() {
        public void run() {
          try {
            String version = serverSettings.getServerInfo().serverVersion;
            Map<String, Object> properties = MapFactory.newHashMap();
            properties.put("stats.couchbase-server-version", version);
            reporter.enqueue(new MixpanelEventFrontend(MixpanelEventType.SET, properties));
          } catch (Exception e) {
            // Any failure, including in lazy server lookup, is swallowed, and because started
            // stays true the report is not retried.
            log.debug("Unable to report Couchbase server version to Mixpanel", e);
          }
        }
      });
    }
  }
}
