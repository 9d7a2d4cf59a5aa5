/*
 * Formats calendars as date or date-time text, and measures the gap between two calendars in
 * milliseconds or whole days. Both format methods return null for a null calendar.
 */
package com.talnolio.xrebel.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * Helpful methods for working with java.util.Calendar.
 * </p>
 */
public class CalendarUtil {
  
  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private static final String EXACT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  private static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24L;
  
  /**
   * In "yyyy-MM-dd HH:mm:ss" format
   */
  public static String toStringWithTime(Calendar calendar) {
    return calendar == null ? null : dateToString(calendar.getTime(), EXACT_TIME_FORMAT);
  }
  
  /**
   * In "yyyy-MM-dd" format
   */
  public static String toStringDateOnly(Calendar calendar) {
    return calendar == null ? null : dateToString(calendar.getTime(), DATE_FORMAT);
  }
  
  private static String dateToString(Date date, String pattern) {
    // A new SimpleDateFormat is made on each call, because that class is not thread-safe and no
    // instance is shared between callers.
    return new SimpleDateFormat(pattern).format(date);
  }
  
  public static long getDifferenceInMillis(Calendar c1, Calendar c2) {
    return c1.getTimeInMillis() - c2.getTimeInMillis();
  }
  
  public static int getDifferenceInDays(Calendar c1, Calendar c2) {
    // Integer division truncates toward zero, so 36 hours gives 1 and minus 36 hours gives -1. The
    // result is positive when c1 is the later calendar.
    return (int) (getDifferenceInMillis(c1, c2) / MILLIS_IN_DAY);
  }
  
}
