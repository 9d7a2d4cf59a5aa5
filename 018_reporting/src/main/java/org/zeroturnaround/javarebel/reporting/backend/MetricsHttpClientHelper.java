/*
 * Creates an Apache HttpClient 5 builder in which one timeout value sets the socket read timeout,
 * connect timeout, connection time-to-live and response timeout. The builder is returned unbuilt,
 * so callers can add settings before calling build().
 */
package org.zeroturnaround.javarebel.reporting.backend;

import com.talnolio.http.apache.JRPoolingHttpClientConnectionManagerBuilder;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.util.Timeout;

/**
 * Tool class
 */
public class MetricsHttpClientHelper {

  /**
   * Builds default http client builder
   * @param timeoutMilles socket, connect, time-to-live and response timeout
   * @return HttpClientBuilder
   */
  public static HttpClientBuilder defaultClient(int timeoutMilles){
      // With 5000 ms as input, each of the four limits is five seconds.
      Timeout timeout = Timeout.ofMilliseconds(timeoutMilles);
    // Every client built from the returned builder shares this single pool instance and its socket
    // and connection defaults.
    final PoolingHttpClientConnectionManager pool = new JRPoolingHttpClientConnectionManagerBuilder()
             .setDefaultSocketConfig(SocketConfig.custom()
                    .setSoTimeout(timeout)
                    .build())
             .setDefaultConnectionConfig(ConnectionConfig.custom()
                     .setConnectTimeout(timeout)
                     .setTimeToLive(timeout)
                    .build())
            .build();

      // The response timeout goes in the default request config, apart from the pool settings, and
      // the user agent is a fixed string.
      return HttpClientBuilder.create()
                      .setConnectionManager(pool)
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setResponseTimeout(timeout)
                            .build())
                    .setUserAgent("Apache-HttpClient");
	}

}
