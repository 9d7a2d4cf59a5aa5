/*
 * Sends at most one successful backend ping per calendar day. lazyInitialize schedules an hourly
 * check; each check returns early when reporting is disabled or when today's date already matches
 * the stored pingDate preference. Otherwise it posts a JSON track event, built from license and
 * version data, and stores the date only on success. Unlicensed installations never ping.
 */
package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.EmailEncoder;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.client.HttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.client.config.RequestConfig;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpPost;
import com.talnolio.xrebel.bundled.org.apache.http.entity.ContentType;
import com.talnolio.xrebel.bundled.org.apache.http.entity.StringEntity;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.JsonObject;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.util.HttpClientHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class PingReporter implements LazyInitializable {

  private static final Logger log = LoggerFactory.getLogger("Reporting");
  private final XRebelRuntime runtime;
  private final RebelConfiguration configuration;
  private final LicenseManager licenseManager;
  private final XRebelExecutorService executor;
  private final PreferencesBridge preferences;
  private final UserSettings settings;

  @Inject
  public PingReporter(XRebelRuntime runtime, RebelConfiguration configuration, LicenseManager licenseManager, @Named("reporting") XRebelExecutorService executor,
      PreferencesBridge preferences, UserSettings settings) {
    this.runtime = runtime;
    this.configuration = configuration;
    this.licenseManager = licenseManager;
    this.executor = executor;
    this.preferences = preferences;
    this.settings = settings;
  }

  private void sendDailyPing() {
    if (!settings.isReportingEnabled()) {
      return;
    }

    // The day-month-year string in the default time zone is both the once-a-day key and the value
    // stored in preferences.
    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
    String pingDate = df.format(Calendar.getInstance().getTime());
    if (!alreadyPingedToday(pingDate)) {
      log.debug("Sending daily ping");
      if (sendPing()) {
        // The date is stored only after success, so a failed ping is retried on the next hourly
        // run.
        preferences.putString("pingDate", pingDate);
      }
    }
  }

  private boolean sendPing() {
    try {
      if (licenseManager.getLicense().getStatus().equals(License.LicenseStatus.UNLICENSED)) {
        // for unlicensed, no pinging either
        return false;
      }

      // Whitespace is stripped before URL-encoding: "1.2 (b5)" becomes "1.2(b5)", then
      // "1.2%28b5%29".
      String urlToPost = buildPingUrl("?user=" + URLEncoder.encode(getVersionInfo().replaceAll("\\s+", ""), "UTF-8"));
      HttpClient client = createHttpClient();
      HttpPost post = new HttpPost(urlToPost);
      post.setHeader("Content-Type", "application/json; charset UTF-8");
      post.setEntity(new StringEntity(buildPingEvent().toString(), ContentType.APPLICATION_JSON));

      HttpResponse response = client.execute(post);
      int statusCode = response.getStatusLine().getStatusCode();
      log.info("Ping responded with {}", statusCode);
      // Any status below 300 counts as success; 3xx, 4xx and 5xx replies leave the date unstored.
      return statusCode < 300;
    } catch (IOException e) {
      log.warn("Connection problems during backend ping.", e);
    } catch (Exception e) {
      log.error("Failed to ping", e);
    }
    return false;
  }

  private boolean alreadyPingedToday(String pingDate) {
    return pingDate.equals(preferences.getString("pingDate"));
  }

  /**
   * A configured pingUrl takes precedence over both built-in endpoints; the suffix is appended to
   * it as given.
   */
  private String buildPingUrl(String urlSuffix) {
    if (configuration.pingUrl != null) {
      return configuration.pingUrl + urlSuffix;
    }

    if (runtime.isProduction()) {
      return "https://api.vendor.example/v2/event/xrebel/" + urlSuffix;
    } else {
      return "https://api-staging.vendor.example/v2/event/xrebel/" + urlSuffix;
    }
  }

  private String getVersionInfo() {
    return runtime.getVersion() + " (" + runtime.getBuildInfo() + ")";
  }

  private JsonObject buildPingEvent() {
    License license = licenseManager.getLicense();
    JsonObject eo = new JsonObject();
    eo.put("type", "track");
    eo.put("event", "Vendor backend ping");
    // The user is identified by a value derived from the license email through EmailEncoder, not
    // by the raw address.
    eo.put("userId", EmailEncoder.sha256Base64(license.getEmail()));

    JsonObject properties = new JsonObject();
    properties.put("lic.type", license.getLicenseType());
    properties.put("xrebel.version", getVersionInfo());
    eo.put("properties", properties);

    return eo;
  }

  /**
   * A new client is built for each ping, with both the connect and socket timeouts taken from
   * configuration.connectionTimeout.
   */
  private HttpClient createHttpClient() {
    HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
    builder.setDefaultRequestConfig(
        RequestConfig.copy(RequestConfig.DEFAULT).setConnectTimeout(configuration.connectionTimeout).setSocketTimeout(configuration.connectionTimeout).build());
    if (configuration.trustAllCertificates) {
      // ignore invalid/expired/self-signed certificates
      HttpClientHelper.configureAllTrustingHttpClient(builder);
    }
    return builder.build();
  }

  @Override
  public void lazyInitialize() {
    // The license is initialized before the first scheduled run, because sendPing and
    // buildPingEvent read it.
    licenseManager.initialize();
    // checks shortly after start and then hourly; the ping itself is sent at most once a day
    executor.getExecutor().scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        sendDailyPing();
      }
    }, 1, 3600, TimeUnit.SECONDS);
  }

}
