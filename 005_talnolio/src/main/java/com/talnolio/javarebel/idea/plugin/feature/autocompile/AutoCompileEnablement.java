/*
 * Stores three boolean flags in IDE-wide storage: auto-compile enabled, auto-save enabled, and
 * confirmation dialog seen. It combines the first two into a three-state enablement value. Each
 * flag reads as false until it is written. The storage is looked up again on every call.
 */
package com.talnolio.javarebel.idea.plugin.feature.autocompile;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeStorage;

import org.jetbrains.annotations.NotNull;

class AutoCompileEnablement {

    /**
     * ENABLED_AUTO_COMPILE alone is the older state, which AutoCompileFeature migrates to
     * ENABLED_AUTO_SAVE_AND_COMPILE.
     */
    enum FeatureEnablement { DISABLED, ENABLED_AUTO_COMPILE, ENABLED_AUTO_SAVE_AND_COMPILE }

    private static final String KEY_AUTOCOMPILE_ENABLED = "com.talnolio.jrebel.intellij.autocompile.enabled";
    private static final String KEY_AUTOSAVE_ENABLED = "com.talnolio.jrebel.intellij.autosave.enabled";
    private static final String KEY_FEATURE_SEEN = "com.talnolio.jrebel.intellij.autocompile.feature-seen";

    void setAutoCompileFeatureEnabled(boolean enabled) {
        getStorage().setProperty(KEY_AUTOCOMPILE_ENABLED, enabled);
    }

    void setAutoSaveFeatureEnabled(boolean enabled) {
        getStorage().setProperty(KEY_AUTOSAVE_ENABLED, enabled);
    }

    void setHasSeenConfirmationDialog() {
        getStorage().setProperty(KEY_FEATURE_SEEN, true);
    }

    /**
     * The auto-compile flag decides first, and the auto-save flag is read only when it is true. So
     * auto-save=true with auto-compile=false still gives DISABLED.
     */
    FeatureEnablement getFeatureEnabled() {
        boolean autoCompile = getStorage().getProperty(KEY_AUTOCOMPILE_ENABLED, false);
        if (autoCompile) {
            boolean autoSave = getStorage().getProperty(KEY_AUTOSAVE_ENABLED, false);
            if (autoSave) {
                return FeatureEnablement.ENABLED_AUTO_SAVE_AND_COMPILE;
            } else {
                return FeatureEnablement.ENABLED_AUTO_COMPILE;
            }
        } else {
            return FeatureEnablement.DISABLED;
        }
    }

    boolean hasSeenConfirmationDialog() {
        return getStorage().getProperty(KEY_FEATURE_SEEN, false);
    }

    @NotNull
    private IdeStorage getStorage() {
        // Goes through IdeInstance on every access instead of keeping a reference.
        return IdeInstance.getInstance().storage();
    }

}
