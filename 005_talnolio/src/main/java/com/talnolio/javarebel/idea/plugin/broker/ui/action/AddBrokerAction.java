/*
 * Lets the user add a broker through a modal settings form holding a URL and an auth token, then
 * registers it in a background task. On success the broker configuration is saved and the broker
 * service view is reset. A UserActionException raised while adding is shown in a dialog posted to
 * the Swing event thread, because the task itself runs off that thread.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.action;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.broker.ui.UserActionExceptionDialog;
import com.talnolio.javarebel.idea.plugin.broker.ui.addform.BrokerConfigurable;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerConfiguration;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class AddBrokerAction extends BrokerWindowAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) return;

        var configurable = new BrokerConfigurable("Add new broker", "", "");

        // editConfigurable blocks until the form closes and returns true only when the user
        // confirms, so a cancelled form adds nothing.
        if (ShowSettingsUtil.getInstance().editConfigurable(project, configurable)) {
            BrokerService service = ApplicationManager.getApplication().getService(BrokerService.class);
            BrokerConfiguration brokerConf = new BrokerConfiguration(configurable.getBrokerUrl(), configurable.getBrokerAuthToken());
            ProgressManager.getInstance().run(new Task.Backgroundable(project, "Adding JRebel Broker", false) {
                @Override
                public void run(@NotNull ProgressIndicator indicator) {
                    try {
                        service.addBroker(brokerConf);
                        // Saving comes after addBroker so a failed add, which jumps to the catch,
                        // leaves the stored configuration untouched.
                        BrokerConfiguration.save();
                        triggerBrokerUiRefresh(project);
                    } catch (UserActionException ex) {
                        SwingUtilities.invokeLater(() -> new UserActionExceptionDialog(ex).show());
                    }
                }
            });
        } else {
            System.out.println("Failed to open settings");
        }
    }
}
