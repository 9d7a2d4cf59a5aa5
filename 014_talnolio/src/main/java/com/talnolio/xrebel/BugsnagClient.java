package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds error reports and posts them as JSON to the error service. The service address is the
 * setting xrebel.bugsnag.endpoint, given with setEndpoint; without it reports are built but not sent.
 */
public class BugsnagClient {

  private final BugsnagConfig config;

  public BugsnagClient(String apiKey, boolean sendUncaughtExceptions) {
    this.config = new BugsnagConfig(apiKey);
  }

  public void addCallback(ReportCallback callback) {
    config.callbacks.add(callback);
  }

  public void setEndpoint(String endpoint) {
    config.endpoint = endpoint;
  }

  public void setProjectPackages(String[] packages) {
    config.projectPackages = packages;
  }

  public void setAppVersion(String version) {
    config.appVersion = version;
  }

  public void setReleaseStage(String stage) {
    config.releaseStage = stage;
  }

  public BugsnagReport buildReport(Throwable exception) {
    return new BugsnagReport(config, exception);
  }

  /**
   * Runs the callbacks over the report, then posts it. Fails with an IOException when the service
   * does not take it.
   */
  public void send(BugsnagReport report) throws IOException {
    // Callbacks run in the order they were added, even when the report is not sent afterwards.
    for (ReportCallback callback : config.callbacks) {
      callback.onReport(report);
    }
    String endpoint = config.endpoint;
    // Without an endpoint, or with sending off, this returns quietly and the report is not marked
    // sent.
    if (endpoint == null || !config.sendEnabled) {
      return;
    }
    Map<String, Object> body = new HashMap<String, Object>();
    body.put("apiKey", config.apiKey);
    // The body is {"apiKey": ..., "events": [payload]}, one event per post.
    List<Map<String, Object>> events = Collections.singletonList(report.payload());
    body.put("events", events);
    byte[] bytes = new ObjectMapper().writeValueAsBytes(body);

    HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/json");
    conn.setRequestProperty("Bugsnag-Api-Key", config.apiKey);
    // Connecting and reading may each take up to 5 seconds.
    conn.setConnectTimeout(5000);
    conn.setReadTimeout(5000);
    OutputStream out = conn.getOutputStream();
    try {
      out.write(bytes);
    } finally {
      out.close();
    }
    int status = conn.getResponseCode();
    conn.disconnect();
    // Only 2xx passes: 204 / 100 is 2, 301 / 100 is 3. A reply that is not valid HTTP gives -1,
    // and -1 / 100 is 0.
    if (status / 100 != 2) {
      throw new IOException("Error report refused with HTTP " + status);
    }
    // Marked sent only after the service accepted the report.
    report.markSent();
  }
}
