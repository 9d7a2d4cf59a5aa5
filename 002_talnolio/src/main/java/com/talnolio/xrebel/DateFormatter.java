package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.FastDateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A thread-safe date format, so one instance can be kept in a constant and shared.
 */
public final class DateFormatter {

  private final FastDateFormat format;

  private DateFormatter(FastDateFormat format) {
    this.format = format;
  }

  /**
   * The date-only format of the given DateFormat style (such as DateFormat.LONG) in the locale.
   */
  public static DateFormatter forStyle(int style, Locale locale) {
    // FastDateFormat is immutable and thread-safe, and shares instances for each style and locale.
    return new DateFormatter(FastDateFormat.getDateInstance(style, locale));
  }

  /**
   * A SimpleDateFormat pattern in the default locale.
   */
  public static DateFormatter forPattern(String pattern) {
    // The default locale is taken when this is called, not when formatting.
    return new DateFormatter(FastDateFormat.getInstance(pattern));
  }

  /**
   * A SimpleDateFormat pattern in the locale.
   */
  public static DateFormatter getInstance(String pattern, Locale locale) {
    return new DateFormatter(FastDateFormat.getInstance(pattern, locale));
  }

  public String format(Date date) {
    return format.format(date);
  }

  public String format(Calendar calendar) {
    return format.format(calendar);
  }
}
