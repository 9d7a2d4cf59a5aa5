/*
 * A configuration store for one named resource file, kept in the configured data directory, with
 * backups in its "backups" subdirectory and a bundled default read through the agent resource
 * loader.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.ConfigurationStore;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;

public class BackedUpResourceFile extends ConfigurationStore {

  public BackedUpResourceFile(RebelConfiguration conf, AgentResourceLoader agentResourceLoader, String resourceFile) {
    super(
      new File(conf.dataDirectory, resourceFile),
      new File(conf.dataDirectory, "backups"),
      "com/talnolio/xrebel/resources/" + resourceFile,
      agentResourceLoader
    );
  }
}
