/*
 * Synchronizes every module in the project that has remote server support, in one syncChanges
 * call. License validity lives in a static flag that outside code sets through
 * updateLicenseStatus, and all instances share it. update reads that flag together with the broker
 * service and each module's settings to decide whether the always-visible entry is enabled. Both
 * update and the module loop in actionPerformed build a fresh IntellijIdeModule per module, so no
 * module state is cached here.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class SynchronizeProjectAction extends AnAction {
  private static final Log log = Log.getInstance(SynchronizeProjectAction.class);

  /**
   * Starts false, so the action stays disabled until a valid licensing status has been reported.
   */
  private static final AtomicBoolean hasValidLicense = new AtomicBoolean(false);
  /**
   * Fetched from the application service once per action instance, when the instance is created.
   */
  BrokerService brokerService = ApplicationManager.getApplication().getService(BrokerService.class);
  
  public SynchronizeProjectAction() {
  }

  public SynchronizeProjectAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  public static void updateLicenseStatus(LicensingStatus licensingStatus) {
    // A null status counts as invalid, the same as a status that reports it is not valid.
    hasValidLicense.set(licensingStatus != null && licensingStatus.isValid());
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    // Without a project there are no modules to collect, so the action only logs and returns.
    if (project == null) {
      log.warn("Trying to sync with null project, skipping");
      return;
    }

    List<com.intellij.openapi.module.Module> modulesToSync = new ArrayList<>();
    com.intellij.openapi.module.Module[] modules = ModuleManager.getInstance(project).getModules();
    for (com.intellij.openapi.module.Module module : modules) {
      // A module whose check throws is logged and left out, and the remaining modules are still
      // synced.
      try {
        if (new IntellijIdeModule(module).isRemoteServerSupportEnabled()) {
          modulesToSync.add(module);
        }
      } catch (Exception ex) {
        log.error(ex);
      }
    }
    // Called even when no module qualified, in which case it receives an empty list.
    IntellijFileEventProcessorManager.getInstance().syncChanges(IdeRemoting.getInstance(), modulesToSync);
  }

  @Override
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    // The entry is always visible; only the catch below hides it.
    presentation.setVisible(true);

    try {
      // Checks run in order (project, connected brokers, license, modules), and the first one that
      // fails disables the entry.
      Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
      if (project == null) {
        presentation.setEnabled(false);
        return;
      }

      if (!brokerService.getBrokers().isEmpty()) {
        // if there is one or more remote connected we don't need to sync
        presentation.setEnabled(false);
        return;
      }

      if (!hasValidLicense.get()) {
        presentation.setEnabled(false);
        return;
      }

      // For example, with three modules where only the second has remote support, the loop stops
      // at the second and enables the entry.
      for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(project).getModules()) {
        if (new IntellijIdeModule(module).isRemoteServerSupportEnabled()) {
          // enabled as soon as at least one module has remoting enabled
          presentation.setEnabled(true);
          return;
        }
      }
      presentation.setEnabled(false);

    } catch (Exception ex) {
      log.error(ex);
      // An exception hides the entry rather than only disabling it.
      presentation.setVisible(false);
    }


  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    // Runs update on a background thread, since it walks every module of the project.
    return ActionUpdateThread.BGT;
  }
}
