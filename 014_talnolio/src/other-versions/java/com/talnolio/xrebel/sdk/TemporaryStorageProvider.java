package com.talnolio.xrebel.sdk;

import java.io.File;
import java.io.IOException;

/**
 * Gives file locations in the temporary directory.
 */
public interface TemporaryStorageProvider {
  
  /**
   * @return {@link File} with the given name inside the temp files directory.
   */
  public File getTempFilePerXRebelVersion(String fileName);
  /**
   * Returns a new temporary file built from the given prefix and suffix.
   */
  public File getTempFile(String prefix, String suffix) throws IOException;
}
