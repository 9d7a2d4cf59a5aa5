package com.talnolio.jrebel.remoting.metrics.provider.source;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.metrics.RemotingMetricsQueryException;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks one remote server for the metrics it reports: the "metrics" object of its info answer.
 */
public class RemotingServerMetricsSource {

  private final RemoteServerConfiguration server;

  public RemotingServerMetricsSource(RemoteServerConfiguration server) {
    this.server = server;
  }

  public Map<String, Object> query() throws RemotingMetricsQueryException {
    try {
      JSONObject info = InfoRequestUtil.requestInfo(server, null);
      JSONObject metrics = info.optJSONObject("metrics");
      // An answer without a "metrics" object gives an empty map, which still counts as an
      // answering server in MergingMetricsProvider.
      return metrics == null ? new HashMap<String, Object>() : metrics.toMap();
    } catch (RemotingException e) {
      // Only the cause's message is carried over, together with the server name.
      throw new RemotingMetricsQueryException("Metrics query to " + server.getNameOrUrl() + " failed: " + e.getMessage());
    }
  }
}
