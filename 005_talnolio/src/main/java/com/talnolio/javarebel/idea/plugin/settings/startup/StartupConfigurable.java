/*
 * Defines a settings page whose editor is a StartupInfoPanel, built lazily by getEditor and
 * dropped in disposeUIResources so the next display builds a fresh one. The static open methods
 * queue a settings dialog for this page on the application event queue. The indexed variant first
 * stores the radio index in the settings service, so a newly built panel starts on that choice.
 * isModified, apply and reset all delegate to the panel, which reads and writes that stored index.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

public class StartupConfigurable implements Configurable {

    private static final Log log = Log.getInstance(StartupConfigurable.class);

    private final String displayName;

    private StartupInfoPanel editor = null;

    public StartupConfigurable(String displayName) {
        this.displayName = displayName;
    }

    public static void open() {
        Application app = ApplicationManager.getApplication();
        app.invokeLater(() -> ShowSettingsUtil.getInstance().showSettingsDialog(null, StartupConfigurable.class));
    }

    /**
     * The index is written before the dialog opens because the panel reads the stored index only
     * in its constructor; an out-of-range value such as 9 is later treated as 0 by the panel.
     */
    public static void open(final int radioIndex) {
        Application app = ApplicationManager.getApplication();
        app.invokeLater(() -> {
            RebelSettingsService.getInstance().setSettingsStartupRadioSelection(radioIndex);
            ShowSettingsUtil.getInstance().showSettingsDialog(null, StartupConfigurable.class);
        });
    }

    @Nls
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    @Override
    public String getHelpTopic() {
        return null;
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        StartupInfoPanel editor = getEditor();
        return editor.getRootComponent();
    }

    @Override
    public boolean isModified() {
        StartupInfoPanel editorPanel = getEditor();
        // This saves the path of the shown list panel before comparing, so checking for changes
        // also writes state. The page counts as modified only when the selected radio index
        // differs from the stored one.
        editorPanel.saveCurrentPathForActivePanel();
        return editorPanel.getSelectedRadio() != RebelSettingsService.getInstance().getSettingsStartupRadioSelection();
    }

    @Override
    public void apply() {
        getEditor().saveRadioButtonPosition();
    }

    @Override
    public void reset() {
        getEditor().restoreRadioButtonPosition();
    }

    @Override
    public void disposeUIResources() {
        // Clearing the reference makes getEditor build a new panel next time, which re-reads the
        // stored radio index.
        editor = null;
    }

    private StartupInfoPanel getEditor() {
        if (editor == null) {
            editor = new StartupInfoPanel();
        }
        return editor;
    }

}
