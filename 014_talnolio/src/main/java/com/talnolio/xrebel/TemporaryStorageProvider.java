/*
 * Contract for resolving a file by name and creating temporary files, where creation may throw
 * IOException.
 */
package com.talnolio.xrebel;

import java.io.File;
import java.io.IOException;

public interface TemporaryStorageProvider {
  public File getFile(String name);

  public File createTempFile(String prefix, String suffix) throws IOException;
}
