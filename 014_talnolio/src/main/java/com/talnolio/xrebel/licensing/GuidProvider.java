/*
 * Supplies one installation GUID read from preferences under "jr_installation_guid", storing a
 * random token through a preferences transaction when none is found. The value is fixed at
 * construction and getGuid only returns it.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.CodecUtils;
import com.talnolio.xrebel.FileStoreTransaction;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.util.Map;

@Singleton
public class GuidProvider {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");
  
  private final String guid;

  @Inject
  public GuidProvider(final PreferencesBridge prefs) {
    String guid = prefs.getString("jr_installation_guid");
    if (guid == null) {
      // The transaction checks the key again and writes only when it is still absent, so an
      // existing GUID is never overwritten; the value is then read back from prefs.
      prefs.addListener(new FileStoreTransaction() {
        @Override
        public void apply(Map<String, byte[]> storage) {
          if (storage.get("jr_installation_guid") == null) {
            String guid = CodecUtils.randomToken();
            storage.put("jr_installation_guid", stringToBytes(guid));
            logger.info("Current installation GUID is " + bytesToString(storage.get("jr_installation_guid")));
          }
        }
      });
      guid = prefs.getString("jr_installation_guid");
    } else {
      logger.info("Current installation GUID is " + guid);
    }
    this.guid = guid;
  }

  public String getGuid() {
    return guid;
  }
}
