/*
 * Backs the traces blacklist with a file in the metadata directory. It passes that file, a backups
 * folder beside it and a bundled classpath resource to ResourceBackedFileStore.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.TracesBlacklist;
import com.talnolio.xrebel.ResourceBackedFileStore;

import java.io.File;

public class TracesBlacklistFile extends ResourceBackedFileStore implements TracesBlacklist {

  public TracesBlacklistFile(RebelConfiguration conf) {
    super(
      new File(conf.metadataDir, "traces-blacklist.txt"),
      new File(conf.metadataDir, "backups"),
      "com/talnolio/xrebel/resources/traces-blacklist.txt");
  }

}
