// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import java.awt.Component;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.swing.JComponent;

/**
 * The stand-in host shows no settings dialog: an edited configurable is created, reset, shown to the host's user
 * (default: OK without typing) and applied as the dialog's OK would.
 */
public class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();
    private static volatile Predicate<JComponent> user = component -> true;
    public static ShowSettingsUtil getInstance() { return INSTANCE; }

    /**
     * These do nothing and show no dialog; additionalConfiguration is never called.
     */
    public void showSettingsDialog(Project project, String nameToSelect) {}
    public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {}
    public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass, Consumer<? super T> additionalConfiguration) {}

    /** The host's user of an edited configurable: may type into its component, answers OK (true) or Cancel (false). */
    public static void setUser(Predicate<JComponent> configurableUser) { user = configurableUser; }

    public boolean editConfigurable(Project project, Configurable configurable) {
        JComponent component = configurable.createComponent();
        configurable.reset();
        try {
            if (!user.test(component)) return false;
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
