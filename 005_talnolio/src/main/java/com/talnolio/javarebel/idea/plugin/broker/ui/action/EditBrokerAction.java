/*
 * Lets the user change the URL and auth token of the broker selected in the service view. It opens
 * a settings dialog prefilled with the broker's current values. If the user confirms, the new
 * values go into a BrokerConfiguration, and a background task applies them through BrokerService,
 * saves the configuration and refreshes the broker UI. A UserActionException raised there is
 * reported in a dialog.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.action;

import com.intellij.execution.services.ServiceViewActionUtils;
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
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Broker;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerConfiguration;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerNode;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerTreeNode;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class EditBrokerAction extends BrokerWindowAction {

  private static final Log log = Log.getInstance(EditBrokerAction.class);

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      return;
    }
    BrokerTreeNode target = ServiceViewActionUtils.getTarget(e, BrokerTreeNode.class);
    if (target == null) {
      // No agent/module is selected in service view
      return;
    }
    // The action is enabled only for BrokerNode, and this check also keeps the cast below from
    // failing. Any other node type is ignored without a message.
    if (target instanceof BrokerNode) {
      BrokerNode node = ((BrokerNode) target);
      Broker broker = node.getBroker();
      // The current URL and token are passed in, so fields the user leaves untouched keep their
      // existing values.
      BrokerConfigurable configurable = new BrokerConfigurable("Edit broker", broker.getUrlString(), broker.getAuthToken());
      // The dialog is modal, and this returns true only when the user confirms it, so the new
      // values are read after it closes.
      boolean editSuccess = ShowSettingsUtil.getInstance().editConfigurable(project, configurable);
      if (editSuccess) {
        BrokerConfiguration brokerConf = new BrokerConfiguration(configurable.getBrokerUrl(), configurable.getBrokerAuthToken());
        // The network and disk work runs off the UI thread in a task that cannot be cancelled
        // (false). The broker and the new configuration are captured for that thread.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "Saving JRebel Broker", false) {
          @Override
          public void run(@NotNull ProgressIndicator indicator) {
            try {
              BrokerService service = ApplicationManager.getApplication().getService(BrokerService.class);
              // The order matters: the broker is edited first, then the configuration is written,
              // and only then is the UI refreshed, so the view shows the saved state.
              service.editBroker(broker, brokerConf);
              // update configuration file
              BrokerConfiguration.save();
              triggerBrokerUiRefresh(project);
            } catch (UserActionException ex) {
              // The task runs on a background thread, so the error dialog is handed to the Swing
              // event thread to be created and shown.
              SwingUtilities.invokeLater(() -> new UserActionExceptionDialog(ex).show());
            }
          }
        });
      } else {
        System.out.println("Failed to open settings");
      }

    }

  }

  @Override
  protected <T extends BrokerTreeNode> boolean enabledFor(@NotNull T target, @NotNull AnActionEvent e) {
    // Only direct broker nodes qualify. Zone, JVM and module nodes leave the action disabled.
    return BrokerNode.class.isInstance(target);
  }

  private static void logBrokerConnectionState(BrokerNode node) {
    log.info("broker connection state: " + node.getBroker().getConnectionState());
  }
}
