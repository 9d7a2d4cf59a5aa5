package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.http.client.HttpClient;

/**
 * Connection settings and collaborators needed to talk to a license server.
 */
public interface LicenseServerConfig {

  String getServerUrl();

  String getEmail();

  String getUserId();

  String getApiKey();

  HttpClient getHttpClient();

  LicenseSigner getSigner();

}
