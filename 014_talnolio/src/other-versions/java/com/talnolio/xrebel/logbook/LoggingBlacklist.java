/*
 * Keeps the logging blacklist as a text file in the metadata directory. BackedFileConfig is given
 * a backups folder beside it and a bundled resource path of the same file name.
 */
package com.talnolio.xrebel.logbook;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.BackedFileConfig;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;

public class LoggingBlacklist extends BackedFileConfig {

  public LoggingBlacklist(RebelConfiguration config, AgentResourceLoader resources) {
    super(
      new File(config.metadataDirectory, "logging-blacklist.txt"),
      new File(config.metadataDirectory, "backups"),
      "com/talnolio/xrebel/resources/logging-blacklist.txt",
      resources
    );
  }
}
