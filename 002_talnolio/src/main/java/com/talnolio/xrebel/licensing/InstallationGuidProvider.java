package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.CodecUtils;
import com.talnolio.xrebel.FileStoreTransaction;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.util.Map;

public class InstallationGuidProvider {

  private static final Logger LOG = LoggerFactory.getLogger("Licensing");

  private final String installationGuid;

  public InstallationGuidProvider(PreferencesBridge preferencesBridge) {
    String guid = preferencesBridge.getString("jr_installation_guid");
    if (guid == null) {
      preferencesBridge.addListener(new FileStoreTransaction() {
        @Override
        public void apply(Map<String, byte[]> map) {
          if(map.get("jr_installation_guid") == null) {
            map.put("jr_installation_guid", stringToBytes(CodecUtils.randomToken()));
            LOG.info("Current installation GUID is " + bytesToString(map.get("jr_installation_guid")));
          }
        }
      });
      guid = preferencesBridge.getString("jr_installation_guid");
    } else {
      LOG.info("Current installation GUID is " + guid);
    }
    this.installationGuid = guid;
  }

  public String getInstallationGuid() {
    return installationGuid;
  }
}
