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

  /** A client for the license server at the given URL, acting for the given user. */
  LicenseServerApi createApi(String licenseServerUrl, String userId);

  /** Checks the signatures of the leases the server hands out. */
  RsaSignatureUtil createSignatureUtil();

}
