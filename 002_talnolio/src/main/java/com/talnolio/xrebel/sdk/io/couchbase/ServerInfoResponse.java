/*
 * Immutable result of a server lookup: the endpoint URL, the ping outcome, and the version string
 * and links flag copied out of a ServerVersion. success and fail differ only in pingSuccessful.
 */
package com.talnolio.xrebel.sdk.io.couchbase;

public class ServerInfoResponse
{

  public final String url;
  public final boolean pingSuccessful;
  public final String serverVersion;
  public final boolean linksSupported;

  /**
   * serverVersion must be non-null; the failure paths in ServerSettings pass
   * ServerVersion.UNKNOWN.
   */
  public ServerInfoResponse(String url, boolean pingSuccessful, ServerVersion serverVersion)
  {
    this.url= url;
    this.pingSuccessful= pingSuccessful;
    this.serverVersion= serverVersion.versionString;
    this.linksSupported= serverVersion.linksSupported;
  }

  public static ServerInfoResponse success(String url, ServerVersion versionString)
  {
    return new ServerInfoResponse(url, true, versionString);
  }

  public static ServerInfoResponse fail(String url, ServerVersion versionString)
  {
    return new ServerInfoResponse(url, false, versionString);
  }

  @Override
  public String toString()
  {
    return "ServerInfoResponse [url=" + url + ", pingSuccessful=" + pingSuccessful + ", serverVersion=" + serverVersion + ", linksSupported=" + linksSupported + "]";
  }

}
