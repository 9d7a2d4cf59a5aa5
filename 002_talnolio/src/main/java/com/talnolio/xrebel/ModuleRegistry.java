/*
 * Builds the one AgentUpdater that the update classes share and hands it out through getAgent. The
 * updater logs through an SLF4J adapter over the "Updater" logger, reports to the injected
 * CollectorService, uses a fixed agent jar path, and keeps its running-agents and temp directories
 * under the configured metadata directory.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.io.File;

@Singleton
public class ModuleRegistry {
  private final Logger logger = new Slf4jLoggerAdapter("Updater",
    LoggerFactory.getLogger("Updater"));

  private final AgentUpdater agent;

  @Inject
  public ModuleRegistry(CollectorService service, RebelConfiguration configuration) {

    this.agent = AgentUpdaterBuilder.builder()
        .logger(logger)
        .collector(service)
        .agentJar("xrebel/xrebel.jar")
        .runningAgentsDir(new File(configuration.metadataDir, "running_xrebel_agents"))
        .tempDir(new File(configuration.metadataDir, "temp"))
        .build();
  }

  public AgentUpdater getAgent() {
    return agent;
  }
}
