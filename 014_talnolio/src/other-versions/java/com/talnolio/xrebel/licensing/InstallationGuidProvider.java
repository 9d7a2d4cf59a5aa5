package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.CodecUtils;
import com.talnolio.xrebel.EntriesVisitor;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.preferences.PreferencesBridge;

import java.util.Map;

@Singleton
public class InstallationGuidProvider {

  private static final Logger log = LoggerFactory.getLogger("Licensing");

  private final String guid;

  @Inject
  public InstallationGuidProvider(final PreferencesBridge preferences) {
    String guid = preferences.getString("jr_installation_guid");
    if (guid == null) {
      // store a new GUID unless another listener has already done so
      preferences.addListener(new EntriesVisitor() {
        @Override
        public void visit(Map<String, byte[]> entries) {
          byte[] bytes = entries.get("jr_installation_guid");
          if (bytes == null) {
            byte[] token = toBytes(CodecUtils.randomToken());
            entries.put("jr_installation_guid", token);
            log.info("Current installation GUID is " + asString(entries.get("jr_installation_guid")));
          }
        }
      });
      this.guid = guid = preferences.getString("jr_installation_guid");
    } else {
      log.info("Current installation GUID is " + guid);
      this.guid = guid;
    }

  }

  public String getGuid() {
    return this.guid;
  }
}
