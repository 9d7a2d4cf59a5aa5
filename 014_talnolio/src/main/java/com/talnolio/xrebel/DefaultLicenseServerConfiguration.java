package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.http.client.HttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.GuidProvider;

/**
 * License server settings of this installation: product, installation GUID, version and the
 * configured licensing URL. The agent holds no private key, so there is no signer.
 */
@Singleton
public class DefaultLicenseServerConfiguration implements LicenseServerConfig {

  private final String productName;
  private final String guid;
  private final String version;
  private final String baseUrl;
  private final boolean debug;
  private final int port;

  /**
   * Built lazily on first use and kept for the life of this object; guarded by the getHttpClient
   * monitor.
   */
  private HttpClient httpClient;

  @Inject
  public DefaultLicenseServerConfiguration(RebelConfiguration configuration, XRebelRuntime runtime, GuidProvider guidProvider) {
    // The installation GUID doubles as the user id the license server sees.
    this(runtime.getProductName(), guidProvider.getGuid(), runtime.getVersion(), configuration.baseUrl, configuration.debug, configuration.port);
  }

  public DefaultLicenseServerConfiguration(String productName, String guid, String version, String baseUrl, boolean debug, int port) {
    this.productName = productName;
    this.guid = guid;
    this.version = version;
    this.baseUrl = baseUrl;
    this.debug = debug;
    this.port = port;
  }

  @Override
  public String getServerUrl() {
    return baseUrl;
  }

  @Override
  public String getEmail() {
    // No e-mail is configured here; callers get null.
    return null;
  }

  @Override
  public String getUserId() {
    return guid;
  }

  @Override
  public String getApiKey() {
    // No API key is configured here; callers get null.
    return null;
  }

  @Override
  public synchronized HttpClient getHttpClient() {
    if (httpClient == null) {
      // useSystemProperties takes proxy and TLS settings from the JVM's system properties. The
      // user agent reads "<product>/<version>".
      httpClient = HttpClientBuilder.create().useSystemProperties().setUserAgent(productName + "/" + version).build();
    }
    return httpClient;
  }

  @Override
  public LicenseSigner getSigner() {
    return null;
  }

  @Override
  public LicenseServerApi createApi(String licenseServerUrl, String userId) {
    // Uses the URL and user id given, not baseUrl or the GUID.
    return new LicenseServerClient(this, licenseServerUrl, userId);
  }

  @Override
  public RsaSignatureUtil createSignatureUtil() {
    return new RsaSignatureUtil();
  }

  @Override
  public String toString() {
    // The GUID is left out of this text.
    return "DefaultLicenseServerConfiguration{productName='" + productName + "', version='" + version + "', baseUrl='" + baseUrl
        + "', debug=" + debug + ", port=" + port + "}";
  }
}
