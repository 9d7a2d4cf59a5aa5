/*
 * Stores two install timestamps in preferences as millisecond strings and reports them in seconds.
 * The NPS date is recorded on each construction, but storeTimestamp writes a key only while it is
 * empty. As a result, neither later constructions nor setUserInstallDate replace an existing
 * value.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Strings;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.util.Map;

@Singleton
public class ReportingService {

  static String userInstallDateKey = "userInstallDate";
  static String npsInstallDateKey = "npsInstallDate";

  private final PreferencesBridge preferences;

  @Inject
  public ReportingService(PreferencesBridge preferences) {
    this.preferences = preferences;

    recordNpsInstallDate();
  }

  public Map<String, Object> getInstallDates() {
    Map<String, Object> dates = MapFactory.newMap();
    // A missing or empty stored value becomes a null entry, so the map always contains both keys.
    dates.put(npsInstallDateKey, parseTimestamp(preferences.getString(npsInstallDateKey)));
    dates.put(userInstallDateKey, parseTimestamp(preferences.getString(userInstallDateKey)));
    return dates;
  }

  // stored values are milliseconds, reported values are seconds
  private Long parseTimestamp(String timestamp) {
    // Integer division truncates, so a stored 1500999 is reported as 1500. A non-numeric stored
    // string makes Long.valueOf throw NumberFormatException.
    return Strings.isNullOrEmpty(timestamp) ? null : Long.valueOf(timestamp) / 1000L;
  }

  public void setUserInstallDate(long installDate) {
    storeTimestamp(userInstallDateKey, installDate);
  }

  private void recordNpsInstallDate() {
    storeTimestamp(npsInstallDateKey, System.currentTimeMillis());
  }

  // only stores the value when none exists yet
  private void storeTimestamp(String key, long value) {
    if (Strings.isNullOrEmpty(preferences.getString(key))) {
      preferences.putString(key, String.valueOf(value));
    }
  }
}
