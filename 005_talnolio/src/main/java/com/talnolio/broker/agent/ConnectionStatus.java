package com.talnolio.broker.agent;

/** State of the IDE's connection to a broker. */
public enum ConnectionStatus {
  /**
   * RECONNECTING is set both for each retried attempt and for the wait between attempts after a
   * failure.
   */
  CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED
}
