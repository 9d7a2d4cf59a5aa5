package com.talnolio.broker.agent.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the JVM trusts, plus the certificates the user accepted in this session (the list
 * is shared with the UI). Anything else fails with {@link BadPeerCertificate}.
 */
public class BrokerSessionX509TrustManager implements X509TrustManager {

  /**
   * Read on every handshake while the UI adds to it. contains compares certificates by their
   * encoded form.
   */
  private final List<X509Certificate> sessionCertificates;
  private final X509TrustManager defaultTrustManager;

  public BrokerSessionX509TrustManager(List<X509Certificate> sessionCertificates) {
    this.sessionCertificates = sessionCertificates;
    this.defaultTrustManager = findDefault();
  }

  private static X509TrustManager findDefault() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null keystore selects the JVM's default trust store.
      factory.init((KeyStore) null);
      for (TrustManager tm : factory.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          return (X509TrustManager) tm;
        }
      }
    } catch (Exception e) {
      // no default trust: only session certificates are trusted
    }
    return null;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Every client certificate is rejected.
    throw new CertificateException("Client certificates are not accepted");
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Only the leaf is matched against the session list, and the rest of the chain is not checked
    // for it.
    if (chain.length > 0 && sessionCertificates.contains(chain[0])) {
      return;
    }
    try {
      // Thrown inside the try, so a missing default also surfaces as BadPeerCertificate, which the
      // user may accept.
      if (defaultTrustManager == null) {
        throw new CertificateException("No trusted certificates");
      }
      defaultTrustManager.checkServerTrusted(chain, authType);
    } catch (CertificateException e) {
      // An empty chain gives a null certificate.
      throw new BadPeerCertificate(chain.length > 0 ? chain[0] : null, e);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // An empty array when no default trust manager was found.
    return defaultTrustManager == null ? new X509Certificate[0] : defaultTrustManager.getAcceptedIssuers();
  }
}
