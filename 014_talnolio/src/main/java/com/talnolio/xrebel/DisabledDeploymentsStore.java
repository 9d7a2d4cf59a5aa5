/*
 * Configuration store for disabled deployments, backed by disabled-deployments.txt in the
 * configured data directory. Backups go to its backups folder, and a bundled resource path is
 * passed with the agent resource loader.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;

public class DisabledDeploymentsStore extends ConfigurationStore {

	public DisabledDeploymentsStore(RebelConfiguration configuration, AgentResourceLoader agentResourceLoader) {
		super(new File(configuration.dataDirectory, "disabled-deployments.txt"), new File(configuration.dataDirectory, "backups"),
				"com/talnolio/xrebel/resources/disabled-deployments.txt", agentResourceLoader);
	}

}
