package com.talnolio.http;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.hc.core5.http.HttpHost;

/**
 * The proxy the IDE uses for a URL, and the proxy credentials it keeps.
 */
public interface ProxyProvider {

  /** The HTTP proxy for the URL, or null for a direct connection. */
  HttpHost getProxyFor(URI url);

  /** Credentials for the proxy (stored or asked from the user), or null. */
  PasswordAuthentication getAuthenticationFor(HttpHost proxy);

  /** The credentials worked: keep them. */
  void authSucceeded(HttpHost proxy, PasswordAuthentication auth);

  /** The credentials were refused: forget them. */
  void authFailed(HttpHost proxy);
}
