/*
 * Passes a ConfigurationStore the logging-blacklist.txt file and a backups folder under the
 * configured directory, together with a bundled classpath resource and the resource loader.
 */
package com.talnolio.xrebel.logbook;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.ConfigurationStore;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;

public class LoggingBlacklistLoader extends ConfigurationStore {

  public LoggingBlacklistLoader(RebelConfiguration config, AgentResourceLoader resourceLoader) {
    super(new File(config.configDirectory, "logging-blacklist.txt"), new File(config.configDirectory, "backups"),
        "com/talnolio/xrebel/resources/logging-blacklist.txt", resourceLoader);
  }

}
