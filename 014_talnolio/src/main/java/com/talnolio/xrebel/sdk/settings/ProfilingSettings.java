/*
 * Holds the trace data flag, which Jackson builds through the annotated constructor.
 */
package com.talnolio.xrebel.sdk.settings;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonCreator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonInclude;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A null traceDataEnabled is dropped from serialized output, so unset and absent look the same.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfilingSettings {
  public Boolean traceDataEnabled;

  @JsonCreator
  public ProfilingSettings(@JsonProperty("traceDataEnabled") Boolean traceDataEnabled) {
    this.traceDataEnabled = traceDataEnabled;
  }

  @Override
  public String toString() {
    // Prints null when the flag is unset.
    return String.format("{traceDataEnabled=%s}", traceDataEnabled);
  }
}
