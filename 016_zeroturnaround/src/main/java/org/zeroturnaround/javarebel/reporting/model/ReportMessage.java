package org.zeroturnaround.javarebel.reporting.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.MessageType;

/**
 * One usage report event: its type and its properties in insertion order, starting with the
 * licence information it is sent under.
 */
public class ReportMessage {

  private final MessageType type;
  private final Map<String, Object> properties = new LinkedHashMap<>();

  public ReportMessage(MessageType type, Map<String, Object> sdkLicenseInfo) {
    this.type = type;
    if (sdkLicenseInfo != null) {
      // Licence entries come first. A later add with the same key replaces the value but keeps the
      // key's first position.
      properties.putAll(sdkLicenseInfo);
    }
  }

  public ReportMessage add(String key, Object value) {
    properties.put(key, value);
    return this;
  }

  public MessageType getType() {
    return type;
  }

  public Map<String, Object> getProperties() {
    // This returns the live map, so changes to it change the message.
    return properties;
  }

  @Override
  public String toString() {
    return type + " " + properties;
  }
}
