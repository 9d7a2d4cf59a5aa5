/*
 * Lists the three agent combinations a Rebel run or debug can launch with, each carrying a short
 * id plus display texts, and maps ids back to constants.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import java.util.HashMap;
import java.util.Map;

public enum AgentSelection {
  JREBEL(
      "jr",
      "JRebel",
      "Rebel Run/Debug actions will launch with JRebel agent only",
      "JRebel"),
  XREBEL(
      "xr",
      "XRebel",
      "Rebel Run/Debug actions will launch with XRebel agent only",
      "XRebel"),
  JXR(
      "jxr",
      "JRebel+XRebel",
      "Rebel Run/Debug actions will launch with both JRebel and XRebel agents",
      "JRebel and XRebel");

  public final String id;
  public final String dropdownText;
  public final String tooltipText;
  public final String fullName;
  /**
   * Filled once in the static block below from values(); getById returns null for any id other
   * than jr, xr or jxr.
   */
  static Map<String, AgentSelection> idToSelection = new HashMap<>();

  static {
    for (AgentSelection s : values()) {
      idToSelection.put(s.id, s);
    }
  }

  AgentSelection(String id, String dropdownText, String tooltipText, String fullName) {
    this.id = id;
    this.dropdownText = dropdownText;
    this.tooltipText = tooltipText;
    this.fullName = fullName;
  }

  public boolean isJRebelEnabled() {
    // JXR enables both agents, so for example getById("jxr") reports true from both this method
    // and isXRebelEnabled.
    return this == JXR || this == JREBEL;
  }

  public boolean isXRebelEnabled() {
    return this == JXR || this == XREBEL;
  }

  public static AgentSelection getById(String id) {
    return idToSelection.get(id);
  }
}
