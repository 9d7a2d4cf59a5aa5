package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.FastDateFormat;

import java.util.Date;

public class DateUtils {
  
  /**
   * FastDateFormat is thread-safe, so one shared instance serves all callers.
   */
  private static final FastDateFormat DF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
  
  /**
   * Formats date in the "yyyy-MM-dd HH:mm:ss.SSS" format.
   */
  public static String format(Date date) {
    return DF.format(date);
  }
  
  /**
   * Formats date in the "yyyy-MM-dd HH:mm:ss.SSS" format.
   * 
   * @param millis If 0 then empty string is returned.
   */
  public static String format(long millis) {
    // Zero is treated as "not set".
    if (millis == 0) {
      return "";
    }
    return format(new Date(millis));
  }
  
}
