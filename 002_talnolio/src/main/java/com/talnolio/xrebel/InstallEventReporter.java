package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;

/**
 * Reports an install event for a license.
 */
public interface InstallEventReporter {
  /**
   * Sends the install event.
   * @param lic  the license to report
   */
  void report(License lic);
}
