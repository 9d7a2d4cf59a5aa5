/*
 * Supplies the session blacklist as a single injected configuration store. Its working file is in
 * the metadata directory, its backups are in a folder beside it, and a bundled classpath resource
 * serves as the default copy.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.ConfigurationStore;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;

@Singleton
public class SessionBlacklistConfig extends ConfigurationStore {

  @Inject
  public SessionBlacklistConfig(RebelConfiguration conf, AgentResourceLoader resourceLoader) {
    super(new File(conf.metadataDirectory, "session-blacklist.txt"),
      new File(conf.metadataDirectory, "backups"),
      "com/talnolio/xrebel/resources/session-blacklist.txt",
      resourceLoader);
  }

}
