/*
 * Usage event kinds with the names they are sent under; SET has no label, so getLabel returns null
 * for it.
 */
package com.talnolio.xrebel;

public enum UsageEvent {
  DRILLDOWN("drilldown"),
  LICENSE_ACTIVATED("Licensing: Activated"),
  SERVER_START("Server start"),
  SET;

  private String label;

  private UsageEvent() {
  }

  private UsageEvent(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
