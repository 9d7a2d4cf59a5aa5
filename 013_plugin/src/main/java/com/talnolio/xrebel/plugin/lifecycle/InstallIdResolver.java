/*
 * Resolves the installation ID, preferring the value in the ".installid" metadata file, then a
 * legacy preference value, and otherwise generating a random UUID.
 */
package com.talnolio.xrebel.plugin.lifecycle;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.XRebelMetadata;
import com.talnolio.xrebel.plugin.PreferencesHelper;

import java.util.UUID;

public class InstallIdResolver {

  private static final Logger log = LoggerFactory.getInstance(InstallIdResolver.class);

  private static final String PREFS_INSTALL_ID = "install_id";

  public static String getOrCreate(PreferencesHelper prefs) {
    String persistentId = XRebelMetadata.readFile(".installid");
    // Both sources are read up front; the file wins whenever it yields a value, so the legacy
    // preference only matters before migration.
    String legacyId = prefs.get(PREFS_INSTALL_ID, null);

    if (persistentId != null) {
      log.info("Existing installation with ID {}", persistentId);
      return persistentId;
    }
    if (legacyId != null) {
      log.info("Existing installation, but ID needs migration: {}", legacyId);
      // The legacy preference is copied into the file and left in place, so later calls return
      // from the file branch.
      XRebelMetadata.writeFile(".installid", legacyId);
      return legacyId;
    }
    
    String installId = UUID.randomUUID().toString();
    log.info("New installation with ID {}", installId);
    XRebelMetadata.writeFile(".installid", installId);

    return installId;
  }

}
