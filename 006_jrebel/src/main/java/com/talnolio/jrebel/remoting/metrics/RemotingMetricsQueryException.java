/*
 * Checked exception that carries only a message text and no cause.
 */
package com.talnolio.jrebel.remoting.metrics;

public class RemotingMetricsQueryException extends Exception {

  private static final long serialVersionUID = -7878789275442044357L;

  public RemotingMetricsQueryException(String message) {
    super(message);
  }
}
