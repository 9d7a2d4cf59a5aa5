/*
 * Points ResourceBackedFileStore at disabled-deployments.txt and a backups folder, both under the
 * configured metadata directory, along with a bundled classpath resource of the same file name.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;

/**
 * Reads disabled-deployments.txt
 */
public class DisabledDeploymentsStore extends ResourceBackedFileStore {
  public DisabledDeploymentsStore(RebelConfiguration configuration) {
    super(
      new File(configuration.metadataDir, "disabled-deployments.txt"), 
      new File(configuration.metadataDir, "backups"),
      "com/talnolio/xrebel/resources/disabled-deployments.txt");
  }
}
