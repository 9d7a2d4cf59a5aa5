package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

/**
 * Remoting settings in the IDE's storage: whether the installation synchronizes after each build,
 * and whether a module's files deleted locally are deleted on the server too.
 */
public class RemoteIdeStorageHelper {

  /**
   * These names are the stored keys; renaming one drops the values already saved.
   */
  static final String KEY_SYNC_ON_BUILD = "remoteSyncOnBuild";
  static final String KEY_DELETE_UNINDEXED_FILES = "remoteDeleteUnindexedFiles";

  /**
   * Sync on build is stored once for the whole installation, while deletion is stored per module.
   * Both read false when never set.
   */
  public static boolean isSyncOnBuild() {
    return IdeInstance.getInstance().storage().getProperty(KEY_SYNC_ON_BUILD, false);
  }

  public static void setSyncOnBuild(boolean syncOnBuild) {
    IdeInstance.getInstance().storage().setProperty(KEY_SYNC_ON_BUILD, syncOnBuild);
  }

  public static boolean isDeleteUnindexedFiles(IdeModule module) {
    return module.storage().getProperty(KEY_DELETE_UNINDEXED_FILES, false);
  }

  public static void setDeleteUnindexedFiles(IdeModule module, boolean delete) {
    module.storage().setProperty(KEY_DELETE_UNINDEXED_FILES, delete);
  }
}
