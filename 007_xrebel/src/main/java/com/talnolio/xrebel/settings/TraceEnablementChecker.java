/*
 * Single check of whether trace data is enabled; SettingsManager answers it from user settings.
 */
package com.talnolio.xrebel.settings;

public interface TraceEnablementChecker {

  boolean isTraceDataEnabled2();

}
