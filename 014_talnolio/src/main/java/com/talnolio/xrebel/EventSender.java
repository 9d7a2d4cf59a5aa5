/*
 * Runs on the reporter thread. It takes events from the shared queue, builds a report for each
 * event that has a throwable, and sends it through a client built from the current BugsnagConf.
 * The client and the enabled flag are volatile, so reconfigure can swap them from another thread.
 * Takes are limited to ten per rolling hour, and any failure pauses the loop for a minute.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRex;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventSender implements Runnable {

  private static final Logger log = LoggerFactory.getLogger("Bugsnag");

  private final RateLimiter rateLimiter = new RateLimiter(10, 1, TimeUnit.HOURS);
  private volatile BugsnagClient client;
  private volatile boolean enabled;
  private final BlockingQueue<BugsnagEvent> queue;

  EventSender(BugsnagConf c, BlockingQueue<BugsnagEvent> queue) {
    this.client = createClient(c);
    this.enabled = c.enabled;
    this.queue = queue;
  }

  /**
   * A new client affects only events that the loop takes after this call.
   */
  void reconfigure(BugsnagConf c) {
    this.client = createClient(c);
    boolean wasEnabled = this.enabled;
    this.enabled = c.enabled;
    if (wasEnabled && !this.enabled) {
      // The wake-up event has no exception, so run skips it and then rechecks enabled.
      queue.offer(new BugsnagEvent()); // wakes up the sender thread so it can stop
    }
  }
  
  private BugsnagClient createClient(final BugsnagConf conf) {
    // Release builds use the production key and stage. All other builds use the staging ones.
    BugsnagClient client = new BugsnagClient(conf.release ? conf.productionApiKey : conf.stagingApiKey, false);
    client.setEndpoint(conf.endpoint);
        
    // The callback runs for each report and reads the conf captured here, so each client keeps the
    // settings it was built with.
    client.addCallback(new ReportCallback() {
      @Override
      public void onReport(BugsnagReport v) {
        v.getAppInfo().put("id", conf.id);
        v.getAppInfo().put("versionCode", conf.versionCode);
        v.getAppInfo().put("buildUUID", conf.buildUUID);
        v.getAppInfo().put("commitId", conf.commitId);
        v.setUser(conf.guid, null, null);
        for (Map.Entry<String, Object> e : conf.runtimeMetadata.entrySet()) {
          v.addTag("runtime", e.getKey(), e.getValue());
        }
        v.addTag("runtime", "jenkinsUrl", conf.jenkinsUrl);
        v.addTag("runtime", "guid", conf.guid);
        for (Map.Entry<String, String> e : conf.jrebelMetadata.entrySet()) {
          v.addTag("jrebel", e.getKey(), e.getValue());
        }
      }
    });

    client.setProjectPackages(new String[] { "com.talnolio.xrebel" });
        
    client.setAppVersion(conf.version);
    client.setReleaseStage(conf.release ? "production" : "staging");

    return client;
  }

  @Override
  public void run() {

    while (enabled) {
      BugsnagEvent event = null;
      try {

        // A token is taken before waiting on the queue, so the wake-up event also uses one of the
        // ten hourly slots.
        rateLimiter.acquire();
        event = queue.take();
        if (event.exception != null) {
          BugsnagReport report = client.buildReport(event.exception);
          report.addTag("messageInfo", "message", event.message);
          report.addTag("messageInfo", "thread", event.threadName);
          report.addTag("messageInfo", "logger", event.loggerName);
          if (event.exception instanceof XRex) {
            report.setContext(event.exception.toString());
          }
          client.send(report);
          log.info("Sent {}", event);
        }

      } catch (Exception e) {
        // Any failure, including an interrupted take, is logged with the event and followed by a
        // one-minute pause. The event is null if none was taken yet.
        log.info("Failed to send "+event, e);
        try {
          Thread.sleep(60 * 1000);
        } catch (InterruptedException e1) {
          // Just continue
        }
      }
    }
  }

}
