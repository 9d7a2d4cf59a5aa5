/*
 * Enumerates named analytics events, each with a human-readable label that Jackson writes in place
 * of the constant name because of @JsonValue.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonValue;

/**
 * XRebel events that are sent via Mixpanel
 */
public enum MixpanelEventName {
  CONFIGURE_LAUNCH("Configure launch parameters"),
  DRILLDOWN("drilldown"),
  LICENSE_ACTIVATED("Licensing: Activated"),
  SERVER_START("Server start"),
  MULTICAST("Multicast"),
  SECURITY_MANAGER_ENABLED("Security manager enabled"),
  TOP_METHODS("Top methods"),
  STATISTICS("Statistics");

  private String label;

  private MixpanelEventName(String label) {
    this.label = label;
  }

  /**
   * For example, SERVER_START is serialized as "Server start".
   */
  @JsonValue
  public String getLabel() {
    return this.label;
  }
}
