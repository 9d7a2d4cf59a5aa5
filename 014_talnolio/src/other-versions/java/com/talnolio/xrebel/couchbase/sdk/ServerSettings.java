/*
 * Finds which Couchbase server to talk to and caches its URL and version. getServerInfo loads
 * lazily, once. It tries the configured override first, then the URL saved in preferences, then
 * the static host list at the static port, probing each with an HTTP GET of "<url>/versions". A
 * successful probe saves the URL to preferences and caches the response. setServerUrl switches
 * servers only if the new one answers. The host list and port are static and shared by all
 * instances; registerHosts and registerPort change them for later probes.
 */
package com.talnolio.xrebel.couchbase.sdk;

import com.talnolio.xrebel.ListFactory;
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
import com.talnolio.xrebel.couchbase.ServerUrls;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.util.List;

@Singleton
public class ServerSettings {

  private static final Logger log = LoggerFactory.getLogger("Couchbase");

  static final String SERVER_URL_KEY = "couchbase.serverUrl";
  /**
   * Starts with the local default. registerHosts appends, and the fallback loop walks from the
   * end, so registered hosts are probed before the default, which stays at index 0.
   */
  private static final List<String> hosts = ListFactory.newList(new String[]{"127.0.0.1"});
  /**
   * Passed to ServerUrls.toUrl with every raw URL, so a registerPort call affects all later
   * conversions.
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

  /**
   * Package-private so a different HttpClientWrapper can be supplied.
   */
  ServerSettings(HttpClientWrapper httpClientWrapper, PreferencesBridge prefs,
                 RebelConfiguration conf) {
    this.httpClientWrapper = httpClientWrapper;
    this.prefs = prefs;
    this.conf = conf;
  }
  
  public static void registerHosts(List<String> hostsRaw) {
    hosts.addAll(hostsRaw);
  }
  
  public static void registerPort(int portRaw) {
    port = portRaw;
  }

  /**
   * Synchronized with setServerUrl so a lazy load and an explicit change cannot interleave.
   * loadServerInfo always leaves serverInfo non-null, so it runs at most once.
   */
  public synchronized ServerInfoResponse getServerInfo() {
    if (serverInfo == null) {
      loadServerInfo();
    }

    return serverInfo;
  }

  /**
   * On a failed probe the cached info and stored preference are left untouched, and the failure
   * carries the raw input. On success the normalized URL is stored and returned.
   */
  public synchronized ServerInfoResponse setServerUrl(String serverUrlRaw) {
    String serverUrl = ServerUrls.toUrl(serverUrlRaw, port);
    ServerVersion serverVersion = httpClientWrapper.getVersionFromServer(serverUrl);
    if (serverVersion == null) {
      // don't override the current serverInfo since the ping to the server failed
      return ServerInfoResponse.fail(serverUrlRaw, ServerVersion.UNKNOWN);
    } else {
      storeServerInfo(serverUrl, serverVersion);
    }

    return serverInfo;
  }

  private void storeServerInfo(String serverUrl, ServerVersion serverVersion) {
    // Saving here lets a later load pick this server up again from preferences.
    prefs.setString(SERVER_URL_KEY, serverUrl);
    serverInfo = ServerInfoResponse.success(serverUrl, serverVersion);
  }

  private void loadServerInfo() {
    // manual override
    if (!Strings.isNullOrEmpty(conf.couchbaseServerUrl)) {
      // An override stops the search here: saved preferences and the host list are not tried.
      if (!setServerUrl(conf.couchbaseServerUrl).pingSuccessful) {
        // on an invalid override, still keep the configured url
        serverInfo = ServerInfoResponse.fail(conf.couchbaseServerUrl, ServerVersion.UNKNOWN);
      }
      return;
    }

    // try to load settings from before
    String currentUrl = prefs.getString(SERVER_URL_KEY);
    if (!Strings.isNullOrEmpty(currentUrl)) {
      if (setServerUrl(currentUrl).pingSuccessful) {
        // previous url WAS set as current server url
        // which also set the serverInfo
        return;
      }
    }

    // lastly, try to use defaults
    for (int i = hosts.size()-1; i >= 0; i--) {
      String serverUrl = ServerUrls.toUrl(hosts.get(i), port);
      ServerVersion serverVersion = httpClientWrapper.getVersionFromServer(serverUrl);
      if (serverVersion != null) {
        storeServerInfo(serverUrl, serverVersion);
        return;
      }
    }

    // Reached only when every probe failed; the reported URL is the first host in the list, the
    // default unless it has changed.
    if (serverInfo == null) {
      serverInfo = ServerInfoResponse.fail(ServerUrls.toUrl(hosts.get(0), port), ServerVersion.UNKNOWN);
    }
  }

  /**
   * Wrapper around the HTTP client used to query the server version.
   */
  static class HttpClientWrapper {

    // 5 second timeout
    private static final int TIMEOUT = 5 * 1000;
    private final HttpClient httpClient;

    HttpClientWrapper() {
      RequestConfig rc = RequestConfig.custom()
          .setConnectionRequestTimeout(TIMEOUT)
          .setConnectTimeout(TIMEOUT)
          .setSocketTimeout(TIMEOUT)
          .build();
      this.httpClient = HttpClientBuilder.create()
          .setDefaultRequestConfig(rc)
          .build();
    }

    /**
     * Returns null for a non-200 status or any exception, which is logged. Callers treat null as
     * an unreachable server.
     */
    public ServerVersion getVersionFromServer(String serverUrl) {
      try {
        HttpGet httpGet = new HttpGet(serverUrl + "/versions");
        HttpResponse httpResponse = httpClient.execute(httpGet);
        if (httpResponse.getStatusLine().getStatusCode() != 200) {
          return null;
        }
        return ServerVersion.parseVersionResponse(httpResponse.getEntity().getContent());
      } catch (Exception e) {
        log.warn("Failed to get server version", e);
        return null;
      }
    }
  }

}
