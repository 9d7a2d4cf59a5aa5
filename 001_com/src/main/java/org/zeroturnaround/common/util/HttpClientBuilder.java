package org.zeroturnaround.common.util;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;

/**
 * The HTTP client of the IDE client's calls to the vendor services, with the JVM's proxy settings
 * and 30-second connect and response timeouts.
 */
public class HttpClientBuilder {

  private static final long TIMEOUT_SECONDS = 30;

  public CloseableHttpClient build() {
    // The connection request timeout bounds the wait for a connection from the pool. The response
    // timeout bounds the wait for data on it.
    RequestConfig config = RequestConfig.custom()
        .setConnectionRequestTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .setResponseTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build();
    // Proxy and other settings come from the JVM's system properties.
    return HttpClients.custom()
        .useSystemProperties()
        .setDefaultRequestConfig(config)
        .build();
  }
}
