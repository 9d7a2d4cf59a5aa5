package com.talnolio.broker.agent;

import java.net.URI;

import javax.net.ssl.X509TrustManager;

/**
 * Where the broker is and how the IDE authenticates: the URL the user entered, the broker's
 * WebSocket URL made of it (http/https become ws/wss, path /ide), the token and the trust manager.
 */
public class BrokerConnectionConfig {

  private final URI url;
  private final String authToken;
  private final X509TrustManager trustManager;

  private BrokerConnectionConfig(URI url, String authToken, X509TrustManager trustManager) {
    this.url = url;
    this.authToken = authToken;
    this.trustManager = trustManager;
  }

  public static Builder builder() {
    return new Builder();
  }

  public URI getUrl() {
    return url;
  }

  /** The broker's WebSocket URL for IDEs. */
  public URI getBrokeUrl() {
    String scheme = url.getScheme() == null ? "wss" : url.getScheme().toLowerCase();
    String wsScheme = scheme.equals("http") || scheme.equals("ws") ? "ws" : "wss";
    String path = url.getPath() == null || url.getPath().isEmpty() || url.getPath().equals("/") ? "/ide" : url.getPath();
    return URI.create(wsScheme + "://" + url.getAuthority() + path);
  }

  public String getAuthToken() {
    return authToken;
  }

  public X509TrustManager getTrustManager() {
    return trustManager;
  }

  public static class Builder {
    private URI url;
    private String token;
    private X509TrustManager trustManager;

    public Builder url(URI url) {
      this.url = url;
      return this;
    }

    public Builder token(String token) {
      this.token = token;
      return this;
    }

    public Builder trustManager(X509TrustManager trustManager) {
      this.trustManager = trustManager;
      return this;
    }

    public BrokerConnectionConfig build() {
      // Only the URL is validated; token and trustManager may stay null.
      if (url == null || url.getAuthority() == null) {
        throw new IllegalArgumentException("Broker URL must have a host: " + url);
      }
      return new BrokerConnectionConfig(url, token, trustManager);
    }
  }
}
