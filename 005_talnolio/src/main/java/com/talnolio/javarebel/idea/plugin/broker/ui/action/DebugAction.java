/*
 * Attaches the IDE debugger to a remote JVM reached through a broker. From a selected JVM node, or
 * a module node whose parent is a JVM node, actionPerformed checks that the JVM has its debugger
 * enabled and that the broker is connected. It then records debugger usage, starts a debugger
 * proxy through BrokerService and launches a Remote run configuration aimed at the JVM's debugger
 * host and port. enabledFor gates the menu more strictly: it also requires a licensed broker and,
 * for module nodes, a matching project module.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.action;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.remote.RemoteConfigurationType;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.services.ServiceViewActionUtils;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Broker;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerTreeNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Jvm;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.JvmNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModuleNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.ZoneNode;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.metrics.BrokerStatsPropertiesProvider;

public class DebugAction extends BrokerWindowAction {

    private static final Log log = Log.getInstance(DebugAction.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(DebugAction.class);

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {

        // A null or other node type matches neither branch below, leaving jvmNode null so nothing
        // happens.
        BrokerTreeNode target = ServiceViewActionUtils.getTarget(e, BrokerTreeNode.class);
        //bcz for module-node the parent is jvm-node. for jvm-node the parent is zone node
        JvmNode jvmNode = null;
        if (target instanceof RemoteServerModuleNode) {
            log.debug("target is RemoteServerModuleNode");
            // the user is on a particular jrebel web module, debug this parent's jvm
            final RemoteServerModuleNode m = (RemoteServerModuleNode) target;
            // Relies on the tree shape module under JVM; any other parent type throws
            // ClassCastException.
            jvmNode = (JvmNode) m.getParent();
            log.debug("got jvmNode " + jvmNode);
        }

        if (target instanceof JvmNode) {
            log.debug("target is JvmNode");
            jvmNode = (JvmNode) target;
        }

        if (jvmNode != null) {
            if (!jvmNode.getJvm().isDebuggerEnabled()) {
                consoleLog.error("Debugger is not enabled on remote JVM");
                return;
            }
            logBrokerConnectionState(jvmNode);
            // Only the connection state is checked here; the licence check exists only in
            // enabledFor.
            if (!jvmNode.getJvm().getZone().getBroker().getConnectionState().equals(ConnectionStatus.CONNECTED)) {
                log.info("no connection to Broker, cannot debug JVM");
                consoleLog.info("no connection to Broker, cannot debug JVM");
                return; //nothing we can do w/o broker
            }

            Project project = e.getProject();
            RunManager runManager = RunManager.getInstance(project);
            BrokerService service = ApplicationManager.getApplication().getService(BrokerService.class);
            // Assumes the tree shape broker, zone, JVM: the JVM node's grandparent is the broker
            // node and its parent is the zone node.
            BrokerNode broker = (BrokerNode) jvmNode.getParent().getParent();
            log.info("Trying to debug JVM on broker " + broker.getBroker().getIdeAgent().getBrokerInfo().getBrokerId());
            // Usage is recorded both on the broker agent's metrics and in the shared stats
            // provider before the debug session starts.
            broker.getBroker().getIdeAgent().getIdeMetrics().debuggerUsed = true;
            BrokerStatsPropertiesProvider.getInstance().onDebuggerUsed();
            ZoneNode zone = (ZoneNode) jvmNode.getParent();
            // The proxy is started before the run configuration is built and launched, so it is
            // already running when the debugger attaches.
            service.startDebuggerProxy(jvmNode, zone, broker);
            final String name = "Debug " + jvmNode.getJvm().getName();

            // Expected as host:port; for example "localhost:5005" gives HOST "localhost" and PORT
            // "5005", while a value without a colon makes the PORT line throw
            // ArrayIndexOutOfBoundsException.
            String debuggerAddress = jvmNode.getJvm().getDebuggerConnectionDetails();
            RunnerAndConfigurationSettings runOrDebug = runManager.createConfiguration(name, RemoteConfigurationType.class);

            final RemoteConfiguration configuration = (RemoteConfiguration) runOrDebug.getConfiguration();
            configuration.HOST = debuggerAddress.split(":")[0];
            configuration.PORT = debuggerAddress.split(":")[1];
            // Attach mode over a socket: the IDE connects to the JVM as a client and does not
            // reconnect when the session ends.
            configuration.SERVER_MODE = false;
            configuration.USE_SOCKET_TRANSPORT = true;
            configuration.AUTO_RESTART = false;

            try {
                ExecutionEnvironment env = null;
                // No previous run tab is reused and no data context is passed, so a fresh debug
                // tab is opened for each launch.
                env = ExecutionEnvironmentBuilder
                           .create(DefaultDebugExecutor.getDebugExecutorInstance(), runOrDebug)
                           .contentToReuse(null)
                           .dataContext(null)
                           .activeTarget()
                           .build();

                final ExecutionEnvironment finalEnv = env;
                // The launch is dispatched to the event thread and the caller blocks until that
                // call returns; the callback ignores the started process.
                ApplicationManager.getApplication().invokeAndWait(() ->
                    ProgramRunnerUtil.executeConfigurationAsync(finalEnv, true, true, new ProgramRunner.Callback() {
                        @Override
                        public void processStarted(RunContentDescriptor runContentDescriptor) {
                        }
                    }));

            } catch (ExecutionException ex) {
                // The checked ExecutionException from build is rethrown unchecked, so the action
                // fails with a runtime error instead of a user message.
                throw new RuntimeException(ex);
            }
        } //jvmNode
    }

    @Override
    protected <T extends BrokerTreeNode> boolean enabledFor(@NotNull T target, @NotNull AnActionEvent e) {


        // Only module and JVM nodes can be debugged; broker and zone nodes are always disabled.
        if (!RemoteServerModuleNode.class.isInstance(target) && !JvmNode.class.isInstance(target)) {
            return false;
        }

        Jvm jvm;
        if (RemoteServerModuleNode.class.isInstance(target)) {
            jvm = ((RemoteServerModuleNode) target).getModule().getJvm();
        } else {
            jvm = ((JvmNode) target).getJvm();
        }


        Broker broker = jvm.getZone().getBroker();
        // getBrokerInfo is tested for null before isLicensed, so a connected broker without info
        // stays disabled.
        boolean brokerConnectedAndLicensed = broker.getConnectionState().equals(ConnectionStatus.CONNECTED) && broker.getBrokerInfo() != null && broker.getBrokerInfo().isLicensed();
        if (!brokerConnectedAndLicensed){
            return false;
        }

        if (!jvm.isDebuggerEnabled()) {
            return false;
        }

        // JVM Level
        if (JvmNode.class.isInstance(target)) {
            // A JVM node needs nothing beyond the broker and debugger checks above.
            return true;
        }

        //Module level
        RemoteServerModuleNode moduleNode = (RemoteServerModuleNode) target;
        String remoteID = moduleNode.getModule().getRemoteId();

        // A module node is enabled only when a project module carries the same remoting id as the
        // remote module.
        com.intellij.openapi.module.Module wsModule = RemotingUtils.findModuleByRemotingId(e.getProject(), remoteID);
        return wsModule != null;
    }


    private static void logBrokerConnectionState(JvmNode jvmNode) {
        // The {} placeholder is filled with the state by the logger.
        log.info("broker connection state: {}", jvmNode.getJvm().getZone().getBroker().getConnectionState());
    }

}
