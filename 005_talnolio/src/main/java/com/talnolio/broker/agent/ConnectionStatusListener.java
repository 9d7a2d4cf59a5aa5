package com.talnolio.broker.agent;

/** Hears the connection state changes; cause is the failure that led to the state, or null. */
public interface ConnectionStatusListener {
  /**
   * Called synchronously on whichever thread changes the status, so a slow listener delays that
   * thread, such as a connect attempt.
   */
  void onStatusChange(ConnectionStatus status, Throwable cause);
}
