/*
 * Keeps two install timestamps in preferences: a user install date set by callers and an NPS
 * install date written when the tracker is built. Both are stored as millisecond strings and read
 * back as whole seconds. Because the constructor runs initialization, the NPS date exists once any
 * instance has been made.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Strings;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.util.Map;

@Singleton
public class TimeTracker {
  static String userInstallDateKey = "userInstallDate";
  static String npsInstallDateKey = "npsInstallDate";
  static String lastVersionKey = "lastKnownXRebelVersion";

  private final PreferencesBridge preferences;
  private final UserSettings userSettings;

  @Inject
  public TimeTracker(PreferencesBridge preferences,
                     UserSettings userSettings) {
    this.preferences = preferences;
    this.userSettings = userSettings;
    initializeInstallDates();
  }

  public Map<String, Object> getInstallDates() {
    Map<String, Object> installDates = MapFactory.create();
    installDates.put(npsInstallDateKey, parseInstallDate(preferences.getString(npsInstallDateKey)));
    installDates.put(userInstallDateKey, parseInstallDate(preferences.getString(userInstallDateKey)));
    return installDates;
  }

  /**
   * Null or empty text stays null. Other text is parsed as milliseconds and integer-divided down
   * to seconds, so "12345" gives 12.
   */
  private Long parseInstallDate(String installDate) {
    if (Strings.isNullOrEmpty(installDate)) {
      return null;
    } else {
      return Long.valueOf(installDate) / 1000;
    }
  }

  public void setUserInstallDate(long userInstallDate) {
    storeInstallDate(userInstallDateKey, userInstallDate);
  }

  /**
   * When no last known version is stored, the NPS date is overwritten with the current time.
   * Otherwise the storeInstallDate call sets it only if it is missing.
   */
  private void initializeInstallDates() {
    //a new NPS install date is recorded when no last known XRebel version is stored
    boolean shouldRecordNewNpsInstallDate =
      userSettings.globalSettings == null
        || userSettings.globalSettings.get(lastVersionKey) == null;

    if (shouldRecordNewNpsInstallDate) {
      preferences.putString(npsInstallDateKey, String.valueOf(System.currentTimeMillis()));
    }

    storeInstallDate(npsInstallDateKey, System.currentTimeMillis());
  }

  /**
   * Writes only when nothing is stored yet, so this path never replaces a date that is already
   * set.
   */
  private void storeInstallDate(String key, long timestamp) {
    if (Strings.isNullOrEmpty(preferences.getString(key))) {
      preferences.putString(key, String.valueOf(timestamp));
    }
  }
}
