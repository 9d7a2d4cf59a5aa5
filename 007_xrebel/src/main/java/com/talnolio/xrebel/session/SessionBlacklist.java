/*
 * Points the base config-file loader at session-blacklist.txt in the configured directory, its
 * backups folder, and a bundled classpath resource of that name.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.ConfigFileLoader;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;

public class SessionBlacklist extends ConfigFileLoader {

  public SessionBlacklist(RebelConfiguration config) {
    super(new File(config.configDir, "session-blacklist.txt"), new File(config.configDir, "backups"), "com/talnolio/xrebel/resources/session-blacklist.txt");
  }
}
