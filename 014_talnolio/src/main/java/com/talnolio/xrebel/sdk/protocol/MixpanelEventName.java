/*
 * Names of tracked events, each carrying a display label that Jackson writes in place of the
 * constant name.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonValue;

public enum MixpanelEventName {
  CONFIGURE_LAUNCH("Configure launch parameters"),

  LICENSE_ACTIVATED("Licensing: Activated"),

  SERVER_START("Server start"),

  MULTICAST("Multicast"),

  SECURITY_MANAGER_ENABLED("Security manager enabled"),

  TOP_METHODS("Top methods"),

  MIGRATED_TO_ZTLM("Migrated to ZTLM");

  private String label;

  MixpanelEventName() {
    this.label = null;
  }

  MixpanelEventName(String label) {
    this.label = label;
  }

  /**
   * Because this is the JsonValue, SERVER_START is serialized as "Server start".
   */
  @JsonValue
  public String getLabel() {
    return this.label;
  }
}
