package org.zeroturnaround.jrebel.ide.common.utils;

import java.util.Calendar;

/**
 * Texts about the plug-in build shown on the About page.
 */
public class BuildInfoUtil {

  /** "Version &lt;version&gt;, © &lt;current year&gt;". */
  public static String getCopyrightLabelString(String version) {
    return "Version " + version + ", \u00a9 " + Calendar.getInstance().get(Calendar.YEAR);
  }
}
