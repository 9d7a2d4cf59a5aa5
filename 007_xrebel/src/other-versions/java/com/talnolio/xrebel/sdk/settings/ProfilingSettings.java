/*
 * JSON-bound holder for one optional trace-data flag; a null value is left out of serialized
 * output and stands for "not set".
 */
package com.talnolio.xrebel.sdk.settings;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonCreator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonInclude;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfilingSettings {
  /**
   * Null when not set; UserSettings then fills in a configured default.
   */
  public final Boolean traceDataEnabled;

  @JsonCreator
  public ProfilingSettings(@JsonProperty("traceDataEnabled") Boolean traceDataEnabled) {
    this.traceDataEnabled = traceDataEnabled;
  }

  @Override
  public String toString() {
    return String.format("{traceDataEnabled=%s}", traceDataEnabled);
  }
}
