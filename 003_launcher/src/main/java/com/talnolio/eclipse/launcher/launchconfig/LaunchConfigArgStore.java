/*
 * Reads one launch configuration attribute as a string of args and writes edited strings back to a
 * working copy. The constructor reads the string once through the abstract readVMArgs and wraps it
 * in a StringArgStore. preview runs changes through that store and calls writeVMArgs only when the
 * text differs, creating a working copy the first time it is needed. The two factories supply the
 * read and write for the VM arguments attribute or for one environment variable. persistent wraps
 * a store so that preview is followed by doSave, and fake does the reverse: it applies changes at
 * once and returns a fixed working copy.
 */
package com.talnolio.eclipse.launcher.launchconfig;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.args.store.CompositeArgStore;
import org.zeroturnaround.common.args.store.IPersistentArgStore;
import org.zeroturnaround.common.args.store.ITransientArgStore;
import org.zeroturnaround.common.args.store.StringArgStore;

/**
 * Knows how to read and write to launch configs.
 * Only reads from <code>ILaunchConfiguration</code> and writes to
 * <code>ILaunchConfigurationWorkingCopy</code>
 */
public abstract class LaunchConfigArgStore extends CompositeArgStore<String> implements ITransientArgStore<ILaunchConfigurationWorkingCopy> {

    protected final ILaunchConfiguration config;
    /** Created from <code>config</code> on the first change if not given */
    protected ILaunchConfigurationWorkingCopy wc;

    /**
     * @see StringArgStore#StringArgStore(String, ArgFormatter, boolean)
     */
    public LaunchConfigArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy wc) throws CoreException {
        // Defaults to quoted formatting with property support off.
        this(config, wc, ArgFormatter.QUOTED, false);
    }

    /**
     * @see StringArgStore#StringArgStore(String, ArgFormatter, boolean)
     */
    public LaunchConfigArgStore(ILaunchConfiguration config, ILaunchConfigurationWorkingCopy wc, ArgFormatter formatter, boolean propertySupport) throws CoreException {
        // The parent gets null because the string store can only be built after config is
        // assigned.
        super(null);
        this.config = config;
        this.wc = wc;
        // Order matters: config must be set first because the subclasses' readVMArgs reads
        // this.config. It runs only here, so later edits to the configuration are not seen by this
        // store.
        this.original = new StringArgStore(readVMArgs(), formatter, propertySupport);
    }

    /**
     * Sends the writes of later preview calls to a different working copy.
     */
    public void setWorkingCopy(ILaunchConfigurationWorkingCopy wc) {
        this.wc = wc;
    }

    /**
     * Reads the vm args attribute string from the config
     * @return an empty string, <b>not</b> <code>null</code>, if the attribute does not exist
     * @throws CoreException
     */
    public abstract String readVMArgs() throws CoreException;

    /**
     * Writes the vm args attribute string to the workingCopy
     * @throws CoreException
     */
    public abstract void writeVMArgs(String string) throws CoreException;

    /**
     * @return the working copy written to, or <code>null</code> if the args did not change
     * @throws RuntimeException iff thrown by underlying call to {@link #writeVMArgs(String)}
     */
    @Override
    public ILaunchConfigurationWorkingCopy preview(ArgChanges changes) {
        // Renders the changed args as a string. Comparing it with the text first read decides
        // whether anything is written.
        String newArgs = original.preview(changes);
        // If the text is unchanged, for example when removing an arg that was absent, nothing is
        // written and no working copy is created, and callers get null.
        if (!newArgs.equals( ((StringArgStore)original).original() ) ) {
            try {
                if (wc == null) {
                    // The working copy is created only when there is something to write. It is
                    // kept in the field so later previews write to the same copy.
                    wc = config.getWorkingCopy();
                }
                writeVMArgs(newArgs);
                return wc;
            } catch (CoreException e) {
                // preview cannot declare CoreException, so failures from getWorkingCopy or
                // writeVMArgs are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * @return a new instance backed by the vm arguments attribute
     * @throws CoreException
     */
    public static LaunchConfigArgStore forAttrVMArguments(final ILaunchConfiguration config, final ILaunchConfigurationWorkingCopy wc, ArgFormatter formatter, boolean propertySupport) throws CoreException {
        return new LaunchConfigArgStore(config, wc, formatter, propertySupport) {
            @Override
            public String readVMArgs() throws CoreException {
                // A missing attribute yields the empty default, and the null check also turns a
                // stored null into an empty string.
                String value = this.config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
                return (value != null ? value : "");
            }
            @Override
            public void writeVMArgs(String newArgs) throws CoreException {
                // Writes to this.wc, which preview has already set.
                this.wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, newArgs);
            }
        };
    }

    /**
     * @return a new instance backed by the environment variable <code>envVarName</code>
     * @throws CoreException
     */
    public static LaunchConfigArgStore forEnvVar(final ILaunchConfiguration config, final ILaunchConfigurationWorkingCopy wc, final String envVarName, ArgFormatter formatter, boolean propertySupport) throws CoreException {
        return new LaunchConfigArgStore(config, wc, formatter, propertySupport) {
            @SuppressWarnings("unchecked")
            @Override
            public String readVMArgs() throws CoreException {
                // Reads the environment map of the configuration itself, not of the working copy,
                // with an empty map as the default, so an absent variable reads as an empty
                // string.
                Map<String,String> environmentVars = this.config.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap());
                String value = environmentVars.get(envVarName);
                return (value != null ? value : "");
            }

            @SuppressWarnings("unchecked")
            @Override
            public void writeVMArgs(String newArgs) throws CoreException {
                // an empty value removes the variable
                Map environmentVars = this.wc.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap());
                // A null or empty result removes the variable instead of leaving an empty entry.
                if (newArgs == null || newArgs.length() == 0) {
                    environmentVars.remove(envVarName);
                }
                else {
                    environmentVars.put(envVarName, newArgs);
                }
                // The map is set back on the working copy so the change is recorded there.
                this.wc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, environmentVars);
            }
        };
    }

    /**
     * Wraps a transient store so that each apply also saves the working copy it wrote to.
     */
    public static IPersistentArgStore persistent(ITransientArgStore<ILaunchConfigurationWorkingCopy> original) {
        return new PersistentLaunchConfigArgStore(original);
    }

    private static class PersistentLaunchConfigArgStore extends CompositeArgStore<ILaunchConfigurationWorkingCopy> implements IPersistentArgStore {
        public PersistentLaunchConfigArgStore(ITransientArgStore<ILaunchConfigurationWorkingCopy> original) {
            super(original);
        }

        @Override
        public void apply(ArgChanges changes) {
            // A null working copy means the text did not change, so nothing is saved.
            ILaunchConfigurationWorkingCopy wc = original.preview(changes);
            if (wc != null) {
                try {
                    // doSave commits the working copy to the configuration. apply cannot declare
                    // CoreException, so failures are rethrown unchecked.
                    wc.doSave();
                }
                catch (CoreException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }


    /**
     * Wraps a persistent store as a transient one: {@link ITransientArgStore#preview(ArgChanges)} applies the changes
     * to <code>original</code> and returns the {@link ILaunchConfigurationWorkingCopy} provided during construction.
     */
    public static ITransientArgStore<ILaunchConfigurationWorkingCopy> fake(IPersistentArgStore original, ILaunchConfigurationWorkingCopy wc) {
        return new FakeLaunchConfigArgStore(original, wc);
    }


    private static class FakeLaunchConfigArgStore implements ITransientArgStore<ILaunchConfigurationWorkingCopy>, IPersistentArgStore {
        private final IPersistentArgStore original;
        private final ILaunchConfigurationWorkingCopy wc;

        public FakeLaunchConfigArgStore(IPersistentArgStore original, ILaunchConfigurationWorkingCopy wc) {
            this.original = original;
            this.wc = wc;
            
            // A null original is logged, not rejected.
            if (this.original == null) {
                log.info("Error: FakeLaunchConfigArgStore. Original is null, working copy: " + wc);
            }
        }

        @Override
        public void apply(ArgChanges changes) {
            original.apply(changes);
        }

        @Override
        public ILaunchConfigurationWorkingCopy preview(ArgChanges changes) {
            // Changes are applied at once through original and are not held for a later doSave.
            // The given wc is returned whether or not anything changed.
            original.apply(changes);
            return wc;
        }

        @Override
        public boolean contains(IArgument arg) {
            return original.contains(arg);
        }

        @Override
        public List<IArgument> findAll(IArgument filter) {
            return original.findAll(filter);
        }

        @Override
        public Maybe<IArgument> findFirst(IArgument filter) {
            return original.findFirst(filter);
        }
    }

    /**
     * Used by FakeLaunchConfigArgStore's constructor.
     */
    private static final Logger log = LoggerFactory.getInstance(LaunchConfigArgStore.class);

}
