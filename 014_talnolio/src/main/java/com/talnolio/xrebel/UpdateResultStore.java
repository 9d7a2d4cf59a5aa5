/*
 * Persists whether the last update download succeeded and reports the value it replaces.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.util.Map;

@Singleton
public class UpdateResultStore {
  private final Logger logger = LoggerFactory.getLogger("Updater");
  private final PreferencesBridge prefs;
  private String lastDownloadResult;

  @Inject
  public UpdateResultStore(PreferencesBridge prefs) {
    this.prefs = prefs;
  }

  /**
   * Save download result in prefs
   * 
   * @param succeeded - result
   * @return - last saved status, or true as default value
   */
  public boolean recordDownloadResult(final boolean succeeded) {
    try {
      prefs.addListener(new FileStoreTransaction() {
        @Override
        public void apply(Map<String, byte[]> values) {
          // Map.put returns the previous value, so one step both stores the new result and
          // captures the old one.
          lastDownloadResult = bytesToString(values.put("updateDownloadSucceeded", stringToBytes(String.valueOf(succeeded))));
        }
      });
    } catch (Exception e) {
      logger.error("Unable to update prefs", e);
    }
    // Reads the field after addListener returns. Null, meaning no earlier record, counts as
    // success, and any text other than "true" counts as failure.
    return lastDownloadResult == null || Boolean.parseBoolean(lastDownloadResult);
  }

}
