package com.talnolio.xrebel.sdk;

import java.io.File;

/**
 * Provides temp files specific to the XRebel version.
 */
public interface TemporaryStorageProvider {

  /**
   * Returns a file specific to the running XRebel version, named from the given prefix.
   */
  File getTempFilePerXRebelVersion(String namePrefix);

}
