package com.talnolio.jrebel.remoting.metrics.provider;

import com.talnolio.jrebel.remoting.metrics.RemotingMetricsQueryException;
import com.talnolio.jrebel.remoting.metrics.provider.source.RemotingServerMetricsSource;

import java.util.Map;

/**
 * The metrics of one remote server.
 */
public class RemoteServerMetricsProvider {

  private final RemotingServerMetricsSource source;

  public RemoteServerMetricsProvider(RemotingServerMetricsSource source) {
    this.source = source;
  }

  public Map<String, Object> get() throws RemotingMetricsQueryException {
    // Nothing is cached here; each call asks the server again, and failures pass through
    // unchanged.
    return source.query();
  }
}
