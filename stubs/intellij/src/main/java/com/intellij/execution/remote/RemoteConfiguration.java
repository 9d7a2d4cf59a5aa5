// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.execution.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;

public class RemoteConfiguration extends RunConfigurationBase<Object> {
    public boolean USE_SOCKET_TRANSPORT = true;
    public boolean SERVER_MODE;
    public String SHMEM_ADDRESS;
    public String HOST = "localhost";
    public String PORT = "5005";
    public boolean AUTO_RESTART;

    public RemoteConfiguration(Project project, ConfigurationFactory factory) { super(project, factory, "Remote"); }

    /**
     * Null here; IntelliJ returns a state that attaches the debugger.
     */
    @Override public RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException { return null; }
}
