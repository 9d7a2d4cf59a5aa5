/*
 * Keeps a module facet's settings in one State object guarded by a read-write lock: getters take
 * the read lock, and setters take the write lock and bump State.version. getState hands the
 * platform a copy, while loadState adopts an incoming State only if its version is not older than
 * the current one, so a stale persisted state cannot overwrite newer in-memory edits.
 * IntellijCommonStorage maps IdeStorage keys onto the facet's string map, finding the module's
 * facet again on every call. After each write it schedules at most one pending facet update
 * notification on the UI thread.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.facet.ui.FacetValidatorsManager;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.facet.tabs.ModuleFacetTab;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Persists settings of the facet for a module.
 */
public class JRebelFacetConfiguration implements FacetConfiguration, PersistentStateComponent<JRebelFacetConfiguration.State> {
    private static final Log log = Log.getInstance(JRebelFacetConfiguration.class);
    /**
     * Storage tracing needs both trace level and the rebel.ide.intellij.tracelog-facet-storage
     * setting, read once when the class loads.
     */
    private static final boolean TRACELOG_FACET_STORAGE = log.isTraceEnabled()
            && RebelConf.getBooleanOrDefault("rebel.ide.intellij.tracelog-facet-storage", false);

    /**
     * Plain public fields form the persisted state; every access from the outer class goes through
     * read or write.
     */
    public static class State implements Cloneable {
        /**
         *  Thread-safe access is required by {@link IntellijCommonStorage}
         */
        public Map<String, String> ideModuleStorage = new HashMap<>();

        /**
         * Incremented by every change of the facet state.
         * {@link JRebelFacetConfiguration#loadState(State)} ignores states with an older version.
         */
        public volatile int version = 0;

        public boolean useRelativePathsInXml = false;
        /**
         * Absolute path to a directory containing module RebelXML descriptor.
         */
        public String xmlDir;
        public boolean overrideStandardXmlFolder = false;

        @Override
        public String toString() {
            return "State{" +
                    "ideModuleStorage=" + ideModuleStorage +
                    ", useRelativePathsInXml=" + useRelativePathsInXml +
                    ", xmlDir='" + xmlDir + '\'' +
                    ", overrideStandardXmlFolder=" + overrideStandardXmlFolder +
                    ", version = " + version +
                    '}';
        }

        /**
         * clone copies the primitives and the xmlDir reference, then the map is replaced with its
         * own HashMap, so later puts on the original do not show in the copy and the reverse.
         */
        public State copy() {
            State copy;
            try {
                copy = (State)clone();
            } catch (CloneNotSupportedException e) {
                // State implements Cloneable, so this wraps a checked exception that clone is not
                // expected to throw here.
                throw new IllegalStateException(e);
            }
            copy.ideModuleStorage = new HashMap<>(ideModuleStorage);
            return copy;
        }
    }

    /**
     * Replaced as a whole by loadState, always under the write lock; readers therefore see either
     * the old object or the new one.
     */
    private State state = new State();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private <T> T read(Supplier<T> s) {
        lock.readLock().lock();
        try {
            return s.get();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Every mutation goes through here, so writers exclude each other and all readers.
     */
    private void write(Runnable r) {
        lock.writeLock().lock();
        try {
            r.run();
        } finally {
            lock.writeLock().unlock();
        }
        // This trace runs after the lock is released and only checks the log level, not
        // TRACELOG_FACET_STORAGE.
        if (log.isTraceEnabled()) log.trace("facet data={}", state.ideModuleStorage);
    }

    @Override
    public FacetEditorTab[] createEditorTabs(FacetEditorContext facetEditorContext, FacetValidatorsManager facetValidatorsManager) {
        return new FacetEditorTab[] { new ModuleFacetTab(facetEditorContext) };
    }

    public boolean isOverrideStandardXmlFolder() {
        return read(() -> state.overrideStandardXmlFolder);
    }

    public void setOverrideStandardXmlFolder(boolean override) {
        write(() -> {
            state.overrideStandardXmlFolder = override;
            // Bumping the version makes any persisted state saved before this change older than
            // memory, so a later loadState of it is ignored.
            state.version++; // always modify model version number
        });
    }

    @Nullable
    public String getXmlDir() {
        return read(() -> state.xmlDir);
    }

    public void setXmlDir(String xmlDir) {
        write(() -> {
            state.xmlDir = xmlDir;
            state.version++; // always modify model version number
        });
    }

    public void setUseRelativePathsInXml(boolean useRelativePathsInXml) {
        write(() -> {
            state.useRelativePathsInXml = useRelativePathsInXml;
            state.version++; // always modify model version number
        });
    }

    public boolean isUseRelativePathsInXml() {
        return read(() -> state.useRelativePathsInXml);
    }

    private String getStorageValue(String key) {
        // Gives null for a key that was never set or was removed.
        return read(() -> state.ideModuleStorage.get(key));
    }

    private void setStorageValue(String key, String value) {
        write(() -> {
            // A null value deletes the key rather than storing null; the version still goes up,
            // even for a removal or an unchanged value.
            if (value == null) {
                state.ideModuleStorage.remove(key);
            } else {
                state.ideModuleStorage.put(key, value);
            }
            state.version++; // always modify model version number
        });
    }

    @Override
    @Nullable
    public State getState() {
        // Returns a copy taken under the read lock, so callers get a consistent snapshot
        return read(() -> state.copy());
    }

    @Override
    public void loadState(@NotNull final State state) {
        // Equal versions are accepted: with memory at 5, a persisted version 3 is ignored, while 5
        // or 7 replaces the state. The incoming object is adopted as is, without a copy.
        write(() -> {
            if (TRACELOG_FACET_STORAGE) {
                log.trace("facet storage loadState. other={}, this={}", state.version, this.state.version);
            }
            if (state.version >= this.state.version) {
                this.state = state;
            } else {
                log.debug("Persisted state has older version {} < {}. Ignoring loadState().", state.version, this.state.version);
            }
        });
    }

    /**
     * Holds only the module and resolves the facet on each call, so reads and writes follow the
     * facet being added or removed.
     */
    public static class IntellijCommonStorage extends IdeStorage {
        private final Module module;
        private AtomicReference<Runnable> pendingFacetUpdate = new AtomicReference<>();

        public IntellijCommonStorage(Module m) {
            this.module = m;
        }

        @Override
        public String getString(String key) {
            if (TRACELOG_FACET_STORAGE) {
                log.trace("facet storage getString. key={}", key);
            }
            JRebelFacet facet = JRebelFacet.getInstance(module);
            if (facet != null) {
                return facet.getConfiguration().getStorageValue(key);
            } else {
                // Without a facet, reads return null and are logged at debug level only.
                log.debug("Module {} doesn't have JRebel Facet to read common storage entry '{}'", module, key);
                return null;
            }
        }

        @Override
        public void setString(String key, String value) {
            JRebelFacet facet = JRebelFacet.getInstance(module);
            if (TRACELOG_FACET_STORAGE) {
                log.trace("facet storage setString. key={}, value={}", key, value);
            }
            if (facet == null) {
                // Without a facet, the write is dropped with a warning and no notification is
                // scheduled.
                log.warn("No JRebel facet found for module {} to save property {}={}, skip", module, key, value);
                return;
            }
            // Writes are refused once prepareForRemove has marked the facet, so removal cannot be
            // undone by late storage updates.
            if (facet.isDisposePending()) {
                log.debug("Facet for module {} is being disposed, block writing property {}={} to storage", module, key, value);
                return;
            }
            facet.getConfiguration().setStorageValue(key, value);
            notifyFacetUpdate(facet);
        }

        /**
         * compareAndSet installs a task only when none is pending, so many writes before the UI
         * thread runs it give a single notification. That one notification covers the facet
         * captured by the first of those writes.
         */
        private void notifyFacetUpdate(JRebelFacet facet) {
            boolean newTask = pendingFacetUpdate.compareAndSet(null, () -> {
                Application application = ApplicationManager.getApplication();
                // The notification runs inside a write action, later on the UI thread in non-modal
                // state, and clears the pending slot in finally so the next write schedules again
                // even if notifying throws.
                application.runWriteAction(() -> {
                    try {
                        FacetUtil.notifyFacetUpdate(facet);
                    } finally {
                        pendingFacetUpdate.set(null);
                    }
                });
            });
            if (newTask) {
                // Only the call that installed the task queues it; the slot stays set until that
                // task runs, so get returns the task just installed.
                ApplicationManager.getApplication().invokeLater(pendingFacetUpdate.get(), ModalityState.NON_MODAL);
            }
        }
    };
}
