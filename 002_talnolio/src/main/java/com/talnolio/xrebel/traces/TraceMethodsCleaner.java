/*
 * Deletes the traces-methods file from the configured metadata directory.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.File;

public class TraceMethodsCleaner {

  protected static final Logger logger = LoggerFactory.getLogger("Configuration");

  /**
   * Deletes traces methods file
   */
  public static void deleteMethodsFile(RebelConfiguration configuration) {
    final File methodsFile = new File(configuration.metadataDir, "traces-methods.txt");
    // File.delete returns false both when the file is absent and when deletion fails, so neither
    // case is logged or reported.
    boolean deleted = methodsFile.delete();
    if(deleted) {
      logger.info("Deleted: {}, ", methodsFile);
    }
  }
  
}
