// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.javaee.view;

import com.intellij.javaee.appServers.run.configuration.CommonStrategy;
import com.intellij.openapi.project.Project;

public class ServersConfigManager {
    public static ServersConfigManager getInstance(Project project) { return new ServersConfigManager(); }
    /**
     * Always STOPPED here, whatever the server is doing.
     */
    public ServerProcessState getServerProcessState(CommonStrategy configuration) { return ServerProcessState.STOPPED; }
}
