package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.sdk.protocol.MixpanelEventFrontend;

/**
 * Reports a usage event.
 */
public interface EventReporter {

  /**
   * ReportingPlugin binds this to DefaultEventQueue, so a report is queued for the UI.
   */
  void report(MixpanelEventFrontend event);
}
