/*
 * Keeps a persisted map from JDK major version to the last time that version was seen, stored as a
 * serialized HashMap in preferences. The first getJdkHistory call on this singleton stamps the
 * current JDK with the current time and writes the map back; later calls only reload it.
 * getLatestUsageBefore builds on getJdkHistory to find the newest date recorded for any version
 * below a limit.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.SystemUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class JdkVersionHistory {

  private final Logger logger = LoggerFactory.getLogger("Updater");

  private final PreferencesBridge prefs;

  private volatile boolean historyRecorded = false;

  @Inject
  public JdkVersionHistory(PreferencesBridge prefs) {
    this.prefs = prefs;
  }

  /**
   * Reloads from preferences on every call, so the returned map is whatever the store yields, plus
   * the current JDK on the first call.
   */
  public HashMap<Integer, Date> getJdkHistory() {
    HashMap<Integer, Date> history = loadHistory();
    if (!historyRecorded) {
      int currentJdkMajorVersion = parseMajorVersion(SystemUtils.JAVA_VERSION);
      Date now = new Date();
      // Overwrites any earlier date stored for the same major version.
      history.put(currentJdkMajorVersion, now);
      
      saveHistory(history);
      historyRecorded=true;
      logger.info("Most recent JDK major version usage history: {}", history); 
    }
    return history;
  }
  
  /**
   * Returns the latest date among entries whose key is below javaVersion, or null if there are
   * none. Example: for {7: t1, 6: t2, 11: t3} with limit 8, where t2 is after t1, the result is
   * t2; t3 is ignored.
   */
  public Date getLatestUsageBefore(int javaVersion) {
    HashMap<Integer, Date> history = getJdkHistory();
    Date result = null;
    for(Map.Entry<Integer, Date> e : history.entrySet()) {
      if(e.getKey().intValue() < javaVersion) {
        if(result == null || result.before(e.getValue())) {
          result = e.getValue();
        }
      }
    }
    return result;
  }
  
  private HashMap<Integer, Date> loadHistory() {    
    byte[] savedHistory = prefs.getBytes("jdkVersionHistory");
    return deserializeHistory(savedHistory);    
  }

  private void saveHistory(HashMap<Integer, Date> history) {
    try {
      final byte[] bytes = serializeHistory(history);
      if (bytes != null) {
        // The write goes through a preferences transaction rather than a direct put.
        prefs.addListener(new FileStoreTransaction() {
          @Override
          public void apply(Map<String, byte[]> values) {
            values.put("jdkVersionHistory" , bytes);
          }
        });
      }
    } catch (Exception e) {
      logger.error("Unable to update prefs", e);
    }
  }

  private int parseMajorVersion(String version) {
    // Examples: "1.8.0_292" → "1.8.0" → 8; "11.0.2" → 11; "17" splits into one part, logs an error
    // and still returns 17.
    String[] parts = version.split("[-_]");
    String mainPart = parts[0].trim();
    parts = mainPart.split("\\.", 3);
    if (parts.length != 3){
      logger.error("Unexpected java version format: " + mainPart);
    }
    if (parts[0].equals("1")) {
      return Integer.parseInt(parts[1]);
    } else {
      return Integer.parseInt(parts[0]);
    }
  }
  
  @SuppressWarnings("unchecked")
  private HashMap<Integer, Date> deserializeHistory(byte[] history) {
    try {
      if(null != history) {
        return (HashMap<Integer, Date>) new ObjectInputStream(new ByteArrayInputStream(history)).readObject();
      }    
    } catch (IOException e) {
      logger.error("Failed to read jdk version history", e);  
    } catch (Exception e) {
      logger.error("Failed to read jdk version history, due to format issues", e);
    }
    // Null bytes or any read or cast failure yield an empty map.
    return new HashMap<Integer, Date>();
  }
  
  private byte[] serializeHistory(Map<Integer, Date> history) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(history);
      return bos.toByteArray();
    } catch (Exception e) {
      logger.error("error when serializing JDK version history", e);
      // A null result makes saveHistory skip the write.
      return null;
    }
  }
    
}
