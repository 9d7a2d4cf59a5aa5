package com.talnolio.xrebel.sdk.io.quartz;

import java.util.Locale;

/**
 * This class contains various static methods for getting String representation of Quartz params.
 */
public class QuartzParamFormatter {

  /**
   * constant indicating interval type monthly, used in NthIncludedDay quartz trigger
   */
  public final static int INTERVAL_TYPE_MONTHLY = 1;

  /**
   * constant indicating interval type yearly, used in NthIncludedDay quartz trigger
   */
  public final static int INTERVAL_TYPE_YEARLY = 2;

  /**
   * constant indicating interval type weekly, used in NthIncludedDay quartz trigger
   */
  public final static int INTERVAL_TYPE_WEEKLY = 3;

  /**
   * @param repeatCount repeat count of a simple Quartz trigger
   * @return short string representation of repeat count. If <code>repeatCount</code> is <code>-1</code> then the
   *         string representation will be "indefinitely", otherwise the number in the <code>repeatCount</code> is
   *         used.
   */
  static String formatRepeatCount(int repeatCount) {
    // Only -1 maps to "indefinitely"; other negatives are printed as plain numbers.
    return repeatCount == -1 ? "indefinitely" : String.valueOf(repeatCount);
  }

  /**
   * @param interval     number of interval units, used in NthIncludedDay quartz trigger
   * @param intervalType interval unit
   * @return short string representation quartz trigger interval with interval type
   */
  static String formatInterval(int interval, int intervalType) {
    String intervalString;
    switch (intervalType) {
      case INTERVAL_TYPE_MONTHLY:
        intervalString = "month";
        break;
      case INTERVAL_TYPE_YEARLY:
        intervalString = "year";
        break;
      case INTERVAL_TYPE_WEEKLY:
        intervalString = "week";
        break;
      default:
        // An unknown type is shown in raw form, e.g. 5 with type 9 gives "5, interval type 9".
        return interval + ", interval type " + intervalType;
    }

    // Both 1 and -1 use the singular form: 1 monthly gives "every month", 3 weekly gives "every 3
    // weeks".
    if (Math.abs(interval) == 1) return "every " + intervalString;
    else return "every " + interval + " " + intervalString + "s";

  }

  /**
   * @param interval     the length of the interval
   * @param intervalUnit the interval unit name
   * @return string representation of interval and interval unit (plural handling applied if needed)
   */
  static String formatTimeInterval(int interval, String intervalUnit) {
    // Without a unit only the number is shown, e.g. 5 gives "5".
    if (intervalUnit == null) {
      return String.valueOf(interval);
    }
    if (interval == 1) {
      // Locale.ENGLISH keeps lower-casing independent of the default locale, e.g. 2 and "HOUR"
      // give "2 hours".
      return interval + " " + intervalUnit.toLowerCase(Locale.ENGLISH);
    }
    return interval + " " + intervalUnit.toLowerCase(Locale.ENGLISH) + "s";
  }

}
