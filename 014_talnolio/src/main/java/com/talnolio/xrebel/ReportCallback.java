package com.talnolio.xrebel;

/**
 * Called by BugsnagClient on every report before it is sent, so the caller can add its own data.
 */
public interface ReportCallback {

  /**
   * Runs before the report is sent, so changes to report are included.
   */
  void onReport(BugsnagReport report);

}
