/*
 * Provides a per-installation identifier kept under the preference key "jr_installation_guid".
 * When none is stored, the constructor registers a FileStoreTransaction that writes a random token
 * into the preference map, then reads the key again. The value read is fixed for the object's
 * lifetime.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.CodecUtils;
import com.talnolio.xrebel.FileStoreTransaction;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.util.Map;

public class InstallationGuid {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  private final String installationGuid;
  
  public InstallationGuid(PreferencesBridge prefs) {
    String guid = prefs.getString("jr_installation_guid"); 
    if (guid == null) {
      prefs.addListener(new FileStoreTransaction() {
        @Override
        public void apply(Map<String, byte[]> props) {
          // The check is repeated on the map the transaction receives, so an identifier already
          // present there is not replaced.
          if (props.get("jr_installation_guid") == null) {
            // Generate a new identifier for this installation. 
            props.put("jr_installation_guid", stringToBytes(CodecUtils.randomToken()));
            logger.info("Current installation GUID is " + bytesToString(props.get("jr_installation_guid"))); 
          }
        }
      });
      // get the identifier again with updated prefs
      guid = prefs.getString("jr_installation_guid"); 
    } else {
      logger.info("Current installation GUID is " + guid); 
    }
    installationGuid = guid;
  }
  
  public String getInstallationGuid() {
    return installationGuid;
  }
  
}
