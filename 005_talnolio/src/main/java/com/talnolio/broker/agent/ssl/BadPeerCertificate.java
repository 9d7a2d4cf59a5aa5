package com.talnolio.broker.agent.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** The broker presented a certificate that is not trusted (the user may accept it for the session). */
public class BadPeerCertificate extends CertificateException {

  private final X509Certificate cert;

  public BadPeerCertificate(X509Certificate cert, Throwable cause) {
    // cert is null for an empty chain, and the message then ends in "null".
    super("Untrusted certificate: " + (cert == null ? null : cert.getSubjectX500Principal()), cause);
    this.cert = cert;
  }

  public X509Certificate getCert() {
    return cert;
  }
}
