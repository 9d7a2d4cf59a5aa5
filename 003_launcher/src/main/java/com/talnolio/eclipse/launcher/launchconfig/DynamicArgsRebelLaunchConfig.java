package com.talnolio.eclipse.launcher.launchconfig;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.eclipse.launcher.plugin.Agent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.store.ITransientArgStore;

/**
 * Knows how to read and write to launch configs.
 */
public abstract class DynamicArgsRebelLaunchConfig extends RebelLaunchConfig {

    private static final Logger log = LoggerFactory.getInstance(DynamicArgsRebelLaunchConfig.class);

    protected final boolean useQuotedPaths;

    /**
     * @param agent the agent to wrap
     * @param useQuotedPaths if true then the quoted variable name of the agent is used,
     *   otherwise the unquoted one.
     */
    public DynamicArgsRebelLaunchConfig(Agent agent, boolean useQuotedPaths) {
        super(agent);
        this.useQuotedPaths = useQuotedPaths;
    }

    /**
     * @return <code>true</code> iff the agent is currently referenced in the launch configuration
     */
    @Override
    public boolean isEnabled(ILaunchConfiguration config) {
        // A failure to read the store is logged and reported as disabled rather than thrown.
        try {
            // Any form of the agent args counts as enabled, quoted or not.
            return getArgStore(config, null).contains(agent.getAnyArgs());
        } catch (CoreException e) {
            log.error(e);
            return false;
        }
    }

    /**
     * Adds the agent variable, or removes both its quoted and unquoted forms.
     */
    @Override
    public void setEnabled(ILaunchConfigurationWorkingCopy workingCopy, boolean enable) throws CoreException {
        // The working copy is both read and written, so pending unsaved edits are seen.
        ITransientArgStore<ILaunchConfigurationWorkingCopy> argStore = getArgStore(workingCopy, workingCopy);

        ArgChanges changes = new ArgChanges();
        // Enabling writes only the form chosen by useQuotedPaths.
        String argname = useQuotedPaths ? agent.getArgnameQuoted() : agent.getArgnameUnquoted();
        // Wrapped as an Eclipse variable reference, for example "${name}".
        argname = "${"+argname+"}";
        if (enable) {
            changes.add(Arg.simple(argname));
        }
        else {
            // Both forms are removed so a config edited under the other setting is cleaned too.
            changes.remove(Arg.simple("${"+agent.getArgnameQuoted()+"}"));
            changes.remove(Arg.simple("${"+agent.getArgnameUnquoted()+"}"));
        }
        // Only writes into workingCopy; the caller has to save it.
        argStore.preview(changes);
    }
}
