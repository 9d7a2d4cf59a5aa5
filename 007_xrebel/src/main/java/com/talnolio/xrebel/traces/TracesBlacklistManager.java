/*
 * Singleton configuration store for the traces blacklist, placing the user's file and a backups
 * directory under the configured data directory and naming a bundled resource path for the default
 * contents.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.ConfigurationStore;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;

/**
 * Blacklist manager for the user's traces blacklist file.
 * 
 * @see XRebelTracingFilter
 */
@Singleton
public class TracesBlacklistManager extends ConfigurationStore {

  @Inject
  public TracesBlacklistManager(RebelConfiguration rebelConfiguration,
      AgentResourceLoader agentResourceLoader) {
    // For example, with data directory /d the store uses /d/traces-blacklist.txt and /d/backups.
    super(new File(rebelConfiguration.dataDirectory, "traces-blacklist.txt"), new File(
        rebelConfiguration.dataDirectory, "backups"),
        "com/talnolio/xrebel/resources/traces-blacklist.txt", agentResourceLoader);
  }
}
