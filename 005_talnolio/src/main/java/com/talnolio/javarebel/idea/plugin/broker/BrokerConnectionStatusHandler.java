/*
 * Listens for broker connection status changes and copies them into a Broker model, together with
 * any certificate that was rejected during a connection attempt.
 */
package com.talnolio.javarebel.idea.plugin.broker;

import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.broker.agent.ConnectionStatusListener;
import com.talnolio.broker.agent.ssl.BadPeerCertificate;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Broker;

import org.zeroturnaround.jrebel.client.logger.Log;

public class BrokerConnectionStatusHandler implements ConnectionStatusListener {

  private static final Log log = Log.getInstance(BrokerConnectionStatusHandler.class);

  private final Broker broker;

  public BrokerConnectionStatusHandler(Broker broker) {
    this.broker = broker;
  }

  @Override
  public void onStatusChange(ConnectionStatus status, Throwable cause) {
    // The certificate is updated before the state, so it is already current when
    // setConnectionState runs.
    updateCert(status, cause);
    broker.setConnectionState(status, cause);
  }

  /**
   * Keeps a certificate only while CONNECTING or RECONNECTING, and only when the cause or its
   * direct cause is a BadPeerCertificate; deeper nesting is not checked. Example: RECONNECTING
   * with a wrapper whose cause is a BadPeerCertificate stores that cert, while CONNECTED always
   * clears it.
   */
  void updateCert(ConnectionStatus state, Throwable cause) {
    if (state != ConnectionStatus.RECONNECTING && state != ConnectionStatus.CONNECTING) {
      broker.setUntrustedCertificate(null);
    } else if (cause instanceof BadPeerCertificate || cause != null && cause.getCause() instanceof BadPeerCertificate) {
      BadPeerCertificate badPeerCertificate = cause instanceof BadPeerCertificate ?
                                              (BadPeerCertificate)cause : (BadPeerCertificate)cause.getCause();
      broker.setUntrustedCertificate(badPeerCertificate.getCert());
    } else {
      broker.setUntrustedCertificate(null);
    }
  }
}
