/*
 * Answers version and download questions from remote configuration values. The two URL getters
 * fall back to built-in URLs, and the version getters fall back to null. Each getter reads the
 * source again on every call, so values appear once the background fetch has finished and are
 * absent before then.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads version info from remote configuration server.
 */
public class XRebelVersionInfo {
  protected static final Logger LOG = LoggerFactory.getLogger("XRebel");

  private final ConfigSource config;

  public XRebelVersionInfo(String remoteConfigUrl, int remoteConfigTimeout) {
    this.config = createConfig(remoteConfigUrl, remoteConfigTimeout);
  }

  /**
   * A malformed URL string yields EMPTY, so no fetch starts and every getter returns its default
   * or null.
   */
  private static ConfigSource createConfig(String urlStr, int timeout) {
    try {
      return new RemoteConfigSource(new URL(urlStr), timeout);
    } catch (MalformedURLException e) {
      return ConfigSource.EMPTY;
    }
  }

  public String getOnlineActivationUrl() {
    String url = config.getValues().get("Online-Activation-URL");
    return url != null ? url : "https://activation.example/public/api/registrations/add-evaluation.php";
  }

  public String getLatestVersionDownloadUrl() {
    String url = config.getValues().get("Latest-Version-Download-URL");
    return url != null ? url : "http://downloads.example/software/";
  }

  public String getLatestSpecificationVersion() {
    return config.getValues().get("Latest-Specification-Version");
  }

  public String getLatestImplementationVersion() {
    return config.getValues().get("Latest-Implementation-Version");
  }

  public String getLatestVersion() {
    String specVersion = getLatestSpecificationVersion();
    String implVersion = getLatestImplementationVersion();
    // For example, "3.1" and "201501" give "3.1 (201501)"; if either part is missing, the result
    // is null.
    return specVersion != null && implVersion != null ? specVersion + " (" + implVersion + ")" : null;
  }
}
