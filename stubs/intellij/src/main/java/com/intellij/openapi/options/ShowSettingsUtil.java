// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import java.awt.Component;
import java.util.function.Consumer;

/** The stand-in host shows no settings dialog: an edited configurable is created, reset and applied as the dialog's OK would. */
public class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();
    public static ShowSettingsUtil getInstance() { return INSTANCE; }

    public void showSettingsDialog(Project project, String nameToSelect) {}
    public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {}
    public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass, Consumer<? super T> additionalConfiguration) {}

    public boolean editConfigurable(Project project, Configurable configurable) {
        configurable.createComponent();
        configurable.reset();
        try {
            if (configurable.isModified()) configurable.apply();
            return true;
        } catch (ConfigurationException e) {
            return false;
        } finally {
            configurable.disposeUIResources();
        }
    }

    public boolean editConfigurable(Component parent, Configurable configurable) { return editConfigurable((Project) null, configurable); }
}
