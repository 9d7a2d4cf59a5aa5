/*
 * Deletes traces-methods.txt from the configured directory and logs the deletion; a missing file
 * or a failed delete passes silently.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;

public class MethodsFileCleaner {

  protected static final Logger logger = LoggerFactory.getLogger("Configuration");

  public static void deleteMethodsFile(RebelConfiguration configuration) {
    File file = new File(configuration.configDir, "traces-methods.txt");
    // File.delete returns false rather than throwing, so only a real deletion is logged.
    boolean isDeleted = file.delete();
    if (isDeleted) {
      logger.info("Deleted: {}, ", file);
    }
  }

}
