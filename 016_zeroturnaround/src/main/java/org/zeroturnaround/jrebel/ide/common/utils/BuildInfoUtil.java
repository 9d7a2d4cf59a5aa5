package org.zeroturnaround.jrebel.ide.common.utils;

import java.util.Calendar;

/**
 * Texts about the plug-in build shown on the About page.
 */
public class BuildInfoUtil {

  /** "© &lt;current year&gt;": the copyright part only, as callers put "Version &lt;version&gt;, " before it. */
  public static String getCopyrightLabelString(String version) {
    // The year is the running machine's current year, not the build's.
    return "\u00a9 " + Calendar.getInstance().get(Calendar.YEAR);
  }
}
