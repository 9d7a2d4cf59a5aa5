package org.zeroturnaround.jrebel.client.feature.external;

import java.util.Map;
import java.util.function.Supplier;

import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * The rebel.xml config event: the action, how many modules it changed, the generation counts, and
 * the build tool projects available, read when the message is built.
 */
public class RebelXmlConfigMessageBuilder implements Metrics.MessageBuilder {

  private final RebelXmlAction action;
  private final int changedModules;
  private final Map<String, Object> metrics;
  /**
   * The supplier is called in build(), so the project counts are those at sending time on the
   * scheduler thread, not at construction.
   */
  private final Supplier<Map<String, Object>> availableProjectCounts;

  public RebelXmlConfigMessageBuilder(RebelXmlAction action, int changedModules, Map<String, Object> metrics,
      Supplier<Map<String, Object>> availableProjectCounts) {
    this.action = action;
    this.changedModules = changedModules;
    this.metrics = metrics;
    this.availableProjectCounts = availableProjectCounts;
  }

  @Override
  public ReportMessage build(Map<String, Object> sdkLicenseInfo, Map<String, Object> userMetadata,
      Map<String, Object> jRebelMetadata) {
    ReportMessage message = new ReportMessage(MessageType.IdeRebelXmlConfig, sdkLicenseInfo);
    // Entries follow the licence information in this order. A key in the metrics or project counts
    // that equals an earlier key overwrites it, with project counts winning last.
    message.add("ide.rebel-xml.action", action.getMetricValue());
    message.add("ide.rebel-xml.changed-modules", changedModules);
    // A null metrics map throws here; Metrics catches it and the send returns false.
    for (Map.Entry<String, Object> e : metrics.entrySet()) {
      message.add(e.getKey(), e.getValue());
    }
    for (Map.Entry<String, Object> e : availableProjectCounts.get().entrySet()) {
      message.add(e.getKey(), e.getValue());
    }
    return message;
  }
}
