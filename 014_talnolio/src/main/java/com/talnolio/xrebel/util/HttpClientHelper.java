package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xrebel.bundled.org.apache.http.ssl.SSLContexts;
import com.talnolio.xrebel.sdk.XRebelFatalException;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class HttpClientHelper {
  
  /**
   * Configure given httpbuilder with an SSL socket factory using the platform's default trust material and host name verification.
   */
  public static void configureAllTrustingHttpClient(HttpClientBuilder builder) {
    // Uses the default trust material. A GeneralSecurityException is rethrown as the unchecked
    // fatal exception.
    try {
      SSLContext sslContext = SSLContexts.custom() //
          .build();
      builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext));
    } catch (GeneralSecurityException e) {
      throw new XRebelFatalException("Failed to create SSL client", e);
    }
  }
  
}
