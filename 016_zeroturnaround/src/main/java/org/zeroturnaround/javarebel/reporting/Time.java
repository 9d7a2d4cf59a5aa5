package org.zeroturnaround.javarebel.reporting;

import java.util.Calendar;

/** The current time for report scheduling, in the default time zone and locale. */
public final class Time {

  private Time() {
  }

  public static Calendar calendar() {
    // Each call gives a new instance, so a caller may change it freely.
    return Calendar.getInstance();
  }
}
