/*
 * Formats epoch-millisecond times as UTC strings in three patterns: full ISO-8601 with
 * milliseconds and a literal Z, the same with the time of day fixed at zero, and date only.
 */
package org.zeroturnaround.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class MetricsUtil {

  public static String toMixPanelDateFormat(long time) {
    return toMixPanelDateFormat(new Date(time), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  }

  public static String toMixPanelTruncatedDateFormat(long time) {
    return toMixPanelDateFormat(new Date(time), "yyyy-MM-dd'T'00:00:00.000'Z'");
  }

  private static String toMixPanelDateFormat(Date time, String pattern) {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    // A new SimpleDateFormat is built on every call because the class is not thread-safe.
    // Locale.US keeps the digits and separators fixed regardless of the default locale.
    DateFormat df = new SimpleDateFormat(pattern, Locale.US);
    df.setTimeZone(tz);
    return df.format(time);
  }
  public static String toMixPanelShortDateFormat(long time) {
    return toMixPanelDateFormat(new Date(time), "yyyy-MM-dd");
  }
}
