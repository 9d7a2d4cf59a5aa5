/*
 * The one-argument overload supplies a default file name. The map is guarded by synchronizing on
 * itself, so concurrent first requests for one location create a single FileStorePreferences. Keys
 * are compared with File.equals, so the same file written as different paths, such as relative and
 * absolute, gets separate instances.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory creates a single Preferences object per preferences file location.
 */
public class PreferencesFactory {

  private static final Map<File, Preferences> preferencesMap = new HashMap<File, Preferences>();
  
  public static Preferences getInstance(File preferredMetadataDir) { 
    return getInstance(preferredMetadataDir, "jrebel.prefs");
  }
  
  public static Preferences getInstance(File preferredMetadataDir, String fileName) { 
    synchronized (preferencesMap) {
      File location = new File(preferredMetadataDir, fileName);
      Preferences preferences = preferencesMap.get(location);
      if (preferences == null) {
        preferences = new FileStorePreferences(preferredMetadataDir, fileName);
        preferencesMap.put(location, preferences);
      }
      return preferences;
    }
  }
   
}
