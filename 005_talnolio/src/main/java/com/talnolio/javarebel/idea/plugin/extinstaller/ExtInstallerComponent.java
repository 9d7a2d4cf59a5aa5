/*
 * Application-level service that reads installer and license-server values from the default
 * JRebelConfiguration to tell whether the user still owes a license e-mail, and opens the e-mail
 * request dialog when asked.
 */
package com.talnolio.javarebel.idea.plugin.extinstaller;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.settings.ActivationDialogController;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class ExtInstallerComponent {

    private final JRebelConfiguration conf;

    public static ExtInstallerComponent getInstance() {
        return ApplicationManager.getApplication().getService(ExtInstallerComponent.class);
    }

    public ExtInstallerComponent() {
        this.conf = JRebelConfiguration.getDefault();
    }

    public boolean isCustomInstallerWithEmailMissing() {
        final boolean customizedInstaller = wasInstalledByCustomizedInstaller();
        final String licenseUrl = conf.licenseServerUrl().getValue();
        final String licenseEmail = conf.licenseServerEmail().getValue();

        // True only when all three hold; for example, with the customized-for property present, a
        // license URL set and the e-mail null, the result is true, but any e-mail value makes it
        // false.
        return customizedInstaller && licenseUrl != null && licenseEmail == null;
    }

    public boolean wasInstalledByCustomizedInstaller() {
        return conf.getCustomProperty("rebel.installer.customized-for") != null;
    }

    public void launchActivationDialog(@Nullable Project project) {
        // switch the preferred license type before asking the user for the e-mail
        JRebelConfiguration.getDefault().preferredLicense().setValue(1);

        // The dialog is built and shown inside SwingUtils.safeSwingOperation, and project may be
        // null.
        SwingUtils.safeSwingOperation(() -> new ActivationDialogController().showEmailRequestingDialog(project));
    }
}
