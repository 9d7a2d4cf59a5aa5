/*
 * Finds and caches the Couchbase server to use by asking candidate endpoints for their version
 * over HTTP. getServerInfo loads once, trying the configured URL, then the URL saved in
 * preferences, then the registered hosts, and keeps the first endpoint that answers. setServerUrl
 * checks and stores a URL given by the caller. A responding URL is written back to preferences, so
 * later loads start from it. Both public instance methods are synchronized, so a load and a switch
 * never interleave.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

import com.talnolio.xrebel.bundled.com.google.common.base.Strings;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.client.HttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.client.config.RequestConfig;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpGet;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.io.couchbase.UrlNormalizer;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.util.List;

@Singleton
public class ServerSettings
{

  private final static Logger log= LoggerFactory.getLogger("Couchbase");

  static final String SERVER_URL_KEY= "couchbase.serverUrl";

  private static final List<String> hosts= ListFactory.newList(new String[]{"127.0.0.1"});
  /**
   * Port that UrlNormalizer applies to every endpoint; registerPort changes it for all later
   * lookups.
   */
  private static int port= 8091;

  private final HttpClientWrapper httpClientWrapper;
  private final PreferencesBridge prefs;
  private final RebelConfiguration conf;

  private ServerInfoResponse serverInfo;

  @Inject
  public ServerSettings(PreferencesBridge preferencesBridge, RebelConfiguration configuration)
  {
    this(new HttpClientWrapper(), preferencesBridge, configuration);
  }

  ServerSettings(HttpClientWrapper httpClientWrapper, PreferencesBridge preferencesBridge, RebelConfiguration configuration)
  {
    this.httpClientWrapper= httpClientWrapper;
    this.prefs= preferencesBridge;
    this.conf= configuration;
  }

  public static void registerHosts(List<String> newHosts)
  {
    hosts.addAll(newHosts);
  }

  public static void registerPort(int newPort)
  {
    port= newPort;
  }

  /**
   * Loads on the first call only. loadServerInfo leaves serverInfo non-null, so a failed lookup is
   * cached too and is not retried here.
   */
  public synchronized ServerInfoResponse getServerInfo()
  {
    if (serverInfo == null)
      loadServerInfo();

    return serverInfo;
  }

  public synchronized ServerInfoResponse setServerUrl(String url)
  {
    String normalizedUrl= UrlNormalizer.normalizeEndpoint(url, port);
    ServerVersion versionString= httpClientWrapper.getVersionFromServer(normalizedUrl);
    // Any non-null version counts as reachable, including UNKNOWN from a 200 response with an
    // unparsable body. A reachable URL replaces both the cached info and the saved preference.
    if (versionString != null)
    {
      storeServerInfo(normalizedUrl, versionString);
      return serverInfo;
    }
    else
    {
      // A failed check leaves the cached info and preferences untouched and reports the URL as it
      // was given, not normalized.
      return ServerInfoResponse.fail(url, ServerVersion.UNKNOWN);
    }
  }

  private void storeServerInfo(String url, ServerVersion versionString)
  {
    prefs.putString(SERVER_URL_KEY, url);
    this.serverInfo= ServerInfoResponse.success(url, versionString);
  }

  /**
   * Try to ping a Couchbase-host. If the host is not pingable (eg. not running Couchbase), try next host in the list.
   * Server-host is stored to preferences and returned.
   */
  private void loadServerInfo()
  {
    // check if url provided in main config
    if (!Strings.isNullOrEmpty(conf.couchbaseServerUrl))
    {
      // A configured URL takes precedence: when it fails, the result is a failure for that URL,
      // and neither preferences nor hosts are tried.
      ServerInfoResponse infoResponse= setServerUrl(conf.couchbaseServerUrl);
      if (!infoResponse.pingSuccessful)
      {
        serverInfo= ServerInfoResponse.fail(conf.couchbaseServerUrl, ServerVersion.UNKNOWN);
      }
      return;
    }

    String url= prefs.getString(SERVER_URL_KEY);
    if (!Strings.isNullOrEmpty(url))
    {
      // A saved URL that no longer responds falls through to the host scan. It stays in
      // preferences until another URL succeeds.
      ServerInfoResponse infoResponse= setServerUrl(url);
      if (infoResponse.pingSuccessful)
        return;
    }

    // If the server url was not set, the registered hosts are tried from last to first,
    // so the default localhost entry at the start of the list is tried last.
    for (int i= hosts.size() - 1; i >= 0; i--)
    {
      url= UrlNormalizer.normalizeEndpoint(hosts.get(i), port);
      // The first host that answers is saved and cached; a host that fails is only logged by the
      // wrapper.
      ServerVersion versionString= httpClientWrapper.getVersionFromServer(url);
      if (versionString != null)
      {
        storeServerInfo(url, versionString);
        return;
      }
    }

    // if we were not able to store anything, lets store unknown with default url 
    if (serverInfo == null)
    {
      url= UrlNormalizer.normalizeEndpoint(hosts.get(0), port);
      serverInfo= ServerInfoResponse.fail(url, ServerVersion.UNKNOWN);
    }
  }

  static class HttpClientWrapper
  {

    /**
     * Milliseconds, used for the connection-request, connect and socket timeouts of every request.
     */
    private final static int TIMEOUT= 5000;
    private final HttpClient httpClient;

    HttpClientWrapper()
    {
      RequestConfig requestConfig= RequestConfig.custom()
          .setConnectionRequestTimeout(TIMEOUT)
          .setConnectTimeout(TIMEOUT)
          .setSocketTimeout(TIMEOUT)
          .build();
      httpClient= HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
    }

    public ServerVersion getVersionFromServer(String url)
    {
      try
      {
        // Queries the /versions path below the endpoint. A status other than 200, or any exception
        // such as a timeout, yields null, which callers treat as unreachable.
        HttpGet get= new HttpGet(url + "/versions");
        HttpResponse response= httpClient.execute(get);
        if (response.getStatusLine().getStatusCode() != 200)
          return null;
        return ServerVersion.parseVersionResponse(response.getEntity().getContent());
      }
      catch (Exception e)
      {
        log.warn("Failed to get server version", e);
        return null;
      }
    }

  }

}
