/*
 * Immutable record of a plugin's name, whether it is enabled, and whether configuration may turn
 * it off.
 */
package com.talnolio.xrebel.sdk;

public class XRebelPluginMetadata {
  public final String name;
  public final boolean isEnabled;
  public final boolean canBeDisabledByConfiguration;

  public XRebelPluginMetadata(String name, boolean isEnabled, boolean canBeDisabledByConfiguration) {
    this.name = name;
    this.isEnabled = isEnabled;
    this.canBeDisabledByConfiguration = canBeDisabledByConfiguration;
  }

  @Override
  public String toString() {
    // Suffixes appear only for non-default flags, so enabled and not disablable gives
    // "webui(always-on)".
    return name + (isEnabled ? "" : "(disabled)") + (canBeDisabledByConfiguration ? "" : "(always-on)");
  }
}
