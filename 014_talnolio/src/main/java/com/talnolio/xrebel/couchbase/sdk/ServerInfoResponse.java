/*
 * Reports the outcome of checking a server URL: whether the ping succeeded, plus the version
 * string and link support copied from a ServerVersion. success and fail differ only in the ping
 * flag.
 */
package com.talnolio.xrebel.couchbase.sdk;

public class ServerInfoResponse {
  public final String url;

  public final boolean pingSuccessful;

  public final String serverVersion;

  public final boolean linksSupported;

  /**
   * serverVersion must not be null; passing ServerVersion.UNKNOWN gives the version "Unknown" with
   * links reported as supported.
   */
  public ServerInfoResponse(String url, boolean pingSuccessful, ServerVersion serverVersion) {
    this.url = url;
    this.pingSuccessful = pingSuccessful;
    this.serverVersion = serverVersion.versionString;
    this.linksSupported = serverVersion.linksSupported;
  }

  public static ServerInfoResponse success(String url, ServerVersion serverVersion) {
    return new ServerInfoResponse(url, true, serverVersion);
  }

  public static ServerInfoResponse fail(String url, ServerVersion serverVersion) {
    return new ServerInfoResponse(url, false, serverVersion);
  }

  @Override
  public String toString() {
    return "ServerInfoResponse [url=" + url + ", pingSuccessful=" + pingSuccessful + ", serverVersion=" + serverVersion
        + ", linksSupported=" + linksSupported + "]";
  }
}
