package org.zeroturnaround.jrebel.client.feature.external;

/** What changed the rebel.xml generation of modules, as reported in the rebel.xml config event. */
public enum RebelXmlAction {
  /**
   * Reports carry the metric value, not the constant name, so a constant can be renamed without
   * changing the reported value.
   */
  AUTOCONVERT("autoconvert"),
  AUTOCONVERT_UNDO("autoconvert-undo"),
  BULK_CONVERT_EXTERNAL("bulk-convert-external"),
  BULK_CONVERT_IDE("bulk-convert-ide"),
  MANUAL_CONVERT_EXTERNAL("manual-convert-external"),
  MANUAL_CONVERT_IDE("manual-convert-ide"),
  STATUS("status");

  private final String metricValue;

  RebelXmlAction(String metricValue) {
    this.metricValue = metricValue;
  }

  public String getMetricValue() {
    return metricValue;
  }
}
