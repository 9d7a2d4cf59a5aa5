/*
 * Sends broker IDE connect and disconnect events to the shared metrics instance as the IdeMetrics
 * sender. Each send method passes the metrics object a callback, and that callback builds the
 * report from the license info plus the caller's attributes. A single instance is created lazily
 * through a holder class.
 */
package com.talnolio.javarebel.idea.plugin.broker.metrics;

import com.talnolio.broker.agent.metrics.IdeMetrics;

import java.util.Map;

import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;

public class IntellijBrokerMetrics implements IdeMetrics.Sender {

  @Override
  public void sendIdeConnectedEvent(Map<String, Object> eventAttributes) {
    // Caller attributes are copied first, then "ideID" is added from the license info's "guid"
    // entry. The eventAttributes map is read when the callback runs, not when this method is
    // called.
    metrics.sendMessage((sdkLicenseInfo, userMetadata, jRebelMetadata) -> {
      ReportMessage ret = new ReportMessage(MessageType.BrokerIdeConnected, sdkLicenseInfo);
      for (Map.Entry<String, Object> entry : eventAttributes.entrySet()) {
        ret.add(entry.getKey(), entry.getValue());
      }
      ret.add("ideID", sdkLicenseInfo.get("guid"));
      return ret;
    });
  }

  @Override
  public void sendIdeDisconnectedEvent(Map<String, Object> eventAttributes) {
    metrics.sendMessage((sdkLicenseInfo, userMetadata, jRebelMetadata) -> {
      ReportMessage ret = new ReportMessage(MessageType.BrokerIdeDisconnected, sdkLicenseInfo);
      for (Map.Entry<String, Object> entry : eventAttributes.entrySet()) {
        ret.add(entry.getKey(), entry.getValue());
      }
      ret.add("ideID", sdkLicenseInfo.get("guid"));
      return ret;
    });
  }

  @Override
  public Map<String, Map<String, Object>> getSentEvents() {
    throw new UnsupportedOperationException("Should be used in tests only");
  }

  private IntellijBrokerMetrics() {

  }

  private static class LazyHolder {

    /**
     * Created on the first getInstance call, when the JVM initializes this holder class, and only
     * once even across threads.
     */
    private static final IntellijBrokerMetrics INSTANCE = new IntellijBrokerMetrics();

  }

  public static IntellijBrokerMetrics getInstance() {
    return LazyHolder.INSTANCE;
  }

  private final Metrics metrics = IdeMetricsInstance.getInstance();

}
