/*
 * Sends the Couchbase server version to reporting as a single Mixpanel event, at most once per
 * instance. The first reportVersion call flips versionReported and submits a task to the shared
 * executor. That task asks ServerSettings for server info, which may probe servers over HTTP, and
 * enqueues an event carrying the version.
 */
package com.talnolio.xrebel.couchbase.stats;

import com.talnolio.xrebel.MapFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.sdk.ServerSettings;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.reporting.Reporting;

import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class CouchbaseVersionReporting {

  private static final Logger log = LoggerFactory.getLogger("Couchbase");
  /**
   * Set on the first call and never reset, so a report that fails is not tried again.
   */
  private final AtomicBoolean versionReported = new AtomicBoolean(false);
  private final XRebelExecutorService executorService;
  private final Reporting reporting;
  private final ServerSettings serverSettings;

  @Inject
  CouchbaseVersionReporting(Reporting reporting, XRebelExecutorService executorService, ServerSettings serverSettings) {
    this.reporting = reporting;
    this.executorService = executorService;
    this.serverSettings = serverSettings;
  }

  public void reportVersion() {
    // compareAndSet lets only one caller through, even when several threads race here.
    if (versionReported.compareAndSet(false, true)) {
      this.executorService.getExecutor().submit(new Runnable() {
        @Override
          public void run() {
            try {
              String serverVersion = serverSettings.getServerInfo().serverVersion;
              CouchbaseVersionReporting.this.reporting.enqueue(new MixpanelEvent("Couchbase server version",
                      MapFactory.of("couchbase-server-version", serverVersion)));
            } catch (Exception e) {
              // Failures, including those from server lookup, are only logged at debug level.
              log.debug("Unable to report Couchbase server version to Mixpanel", e);
            }
          }
      });
    }
  }
}
