/*
 * Points the ConfigFileLoader base at traces-blacklist.txt in the configured directory, a backups
 * directory beside it, and a bundled classpath resource of the same name.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.ConfigFileLoader;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.TracesBlacklist;

import java.io.File;

public class FileTracesBlacklist extends ConfigFileLoader implements TracesBlacklist {
  public FileTracesBlacklist(RebelConfiguration conf) {
    super(new File(conf.configDir, "traces-blacklist.txt"),
      new File(conf.configDir, "backups"),
      "com/talnolio/xrebel/resources/traces-blacklist.txt");
  }
}
