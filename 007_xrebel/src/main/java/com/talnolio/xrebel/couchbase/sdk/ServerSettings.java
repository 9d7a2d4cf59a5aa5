package com.talnolio.xrebel.couchbase.sdk;

import com.talnolio.xrebel.ArrayListFactory;
import com.talnolio.xrebel.bundled.com.google.common.base.Strings;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.client.HttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.client.config.RequestConfig;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpGet;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.couchbase.CouchbaseUrls;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.util.List;

/**
 * Remembers the couchbase server (either set manually, from configuration or discovered) and makes sure it's valid.
 */
@Singleton
public class ServerSettings {

  private static final Logger log = LoggerFactory.getLogger("Couchbase");
  static final String SERVER_URL_KEY = "couchbase.serverUrl";
  /**
   * Static and shared by all instances; the first entry is the fallback endpoint when no host
   * answers.
   */
  private static final List<String> hosts = ArrayListFactory.newArrayList(new String[]{"127.0.0.1"});
  /**
   * Static default REST port, applied to every host and to manually set urls lacking one.
   */
  private static int port = 8091;

  private final HttpClientWrapper httpClientWrapper;
  private final PreferencesBridge prefs;
  private final RebelConfiguration conf;
  private ServerInfoResponse serverInfo;

  @Inject
  public ServerSettings(PreferencesBridge prefs, RebelConfiguration conf) {
    this(new HttpClientWrapper(), prefs, conf);
  }

  ServerSettings(HttpClientWrapper httpClientWrapper, PreferencesBridge prefs, RebelConfiguration conf) {
    this.httpClientWrapper = httpClientWrapper;
    this.prefs = prefs;
    this.conf = conf;
  }

  /**
   * Register a list of hosts in order of priority. When hosts are already registered, they will be added to the next priority level.
   * @param hosts list of hosts to register
   */
  public static void registerHosts(List<String> hosts) {
    // Appended hosts sit later in the list, and loadServerInfo scans from the end, so the most
    // recently registered hosts are tried first.
    ServerSettings.hosts.addAll(hosts);
  }

  /**
   * Register a port for the couchbase REST api. All hosts will use the same port.
   * @param port port where the couchbase REST api can be reached
   */
  public static void registerPort(int port) {
    ServerSettings.port = port;
  }

  /**
   * Get the couchbase server info. This will either use the configured url, load from last used, or try the registered hosts in priority order.
   * Otherwise, it will default to the first registered host/port combination.
   * @return the couchbase server info
   */
  public synchronized ServerInfoResponse getServerInfo() {
    // Lazily resolved once; after that the cached result is returned even if it was a failure.
    if (serverInfo == null) loadServerInfo();
    return serverInfo;
  }

  public synchronized ServerInfoResponse setServerUrl(String url) {
    String serverUrl = CouchbaseUrls.normalizeEndpoint(url, port);
    ServerVersion serverVersion = httpClientWrapper.getVersionFromServer(serverUrl);
    if (serverVersion != null) {
      storeServerInfo(serverUrl, serverVersion);
    } else {
      // A failed probe leaves any previously stored server info and preference untouched.
      return ServerInfoResponse.fail(url, ServerVersion.UNKNOWN);
    }
    return serverInfo;
  }

  private void storeServerInfo(String host, ServerVersion serverVersion) {
    // Persisted so the next start can try this url before scanning registered hosts.
    prefs.putString(SERVER_URL_KEY, host);
    serverInfo = ServerInfoResponse.success(host, serverVersion);
  }

  private void loadServerInfo() {
    // A configured url takes precedence over both the remembered url and the registered hosts, and
    // is never replaced by them even when unreachable.
    if (!Strings.isNullOrEmpty(conf.serverUrl)) {
      // Set server url in config but failed -> try -> default to failing url
      ServerInfoResponse response = setServerUrl(conf.serverUrl);
      if (!response.pingSuccessful) {
        serverInfo = ServerInfoResponse.fail(conf.serverUrl, ServerVersion.UNKNOWN);
      }
    } else {
      String serverUrl = prefs.getString(SERVER_URL_KEY);
      // A previous url is present and still valid -> keep it
      if (Strings.isNullOrEmpty(serverUrl) || !setServerUrl(serverUrl).pingSuccessful) {

        // try maybe one of the registered ones
        for (int i = hosts.size() - 1; i >= 0; i--) {
          String host = CouchbaseUrls.normalizeEndpoint(hosts.get(i), port);
          ServerVersion serverVersion = httpClientWrapper.getVersionFromServer(host);
          if (serverVersion != null) {
            storeServerInfo(host, serverVersion);
            break;
          }
        }
      } else {
        return;
      }

      // It may be possible that server info could not be set manually - default to preset host/port
      if (serverInfo == null) {
        // Reports the default host as failed so callers always get a non-null result.
        serverInfo = ServerInfoResponse.fail(CouchbaseUrls.normalizeEndpoint(hosts.get(0), port), ServerVersion.UNKNOWN);
      }
    }
  }

  static class HttpClientWrapper {
    /**
     * Milliseconds, applied separately to pool wait, connect and read, so one probe can take up to
     * about 15 seconds.
     */
    private static final int TIMEOUT = 5000;
    private final HttpClient httpClient;

    HttpClientWrapper() {
      RequestConfig requestConfig = RequestConfig.custom()
              .setConnectionRequestTimeout(TIMEOUT)
              .setConnectTimeout(TIMEOUT)
              .setSocketTimeout(TIMEOUT).build();
      httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
    }

    public ServerVersion getVersionFromServer(String serverUrl) {
      try {
        HttpGet request = new HttpGet(serverUrl + "/versions");
        HttpResponse response = httpClient.execute(request);

        // Any non-200 status counts as unreachable and yields null, the same as a network error.
        if (response.getStatusLine().getStatusCode() == 200) {
          return ServerVersion.parseVersionResponse(response.getEntity().getContent());
        }
      } catch (Exception e) {
        log.warn("Failed to get server version", e);
      }
      return null;
    }
  }
}
