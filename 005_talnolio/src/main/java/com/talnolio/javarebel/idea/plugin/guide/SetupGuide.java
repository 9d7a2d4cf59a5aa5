/*
 * Decides, for one project, whether the setup guide should open on its own, and then opens it
 * after a short delay. forProject runs its checks in a fixed order and, through the shared
 * messenger, records why the guide was skipped. It returns an instance only when every check
 * passes, and null otherwise. A caller must test the result and then call show on it, which hands
 * the opening to a scheduler.
 */
package com.talnolio.javarebel.idea.plugin.guide;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.guide.actions.OpenInstallGuideToolWindowAction;
import com.talnolio.javarebel.idea.plugin.module.ModuleUtil;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class SetupGuide {

  private static final Log log = Log.getInstance(SetupGuide.class);

  /**
   * Used both in the log message and in the scheduler call, so the two always agree.
   */
  private static final int DELAY_IN_SECONDS = 1;

  private final Project project;

  private SetupGuide(Project project) {
    this.project = project;
  }

  /**
   * The order of checks matters: a completed guide reports NOT_APPLICABLE even if it is also
   * disabled by flag. The disabled-from-UI case sets no state at all. Any matching check falls
   * through to return null.
   */
  public static SetupGuide forProject(Project project) {
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    if (GuideModel.getInstance().isGuideCompleted()) {
      log.info("Skipping setup guide as it was already completed");
      messenger.setGuideState(SetupGuideMessenger.OverallState.NOT_APPLICABLE);
    } else if (messenger.isDisabledInConfiguration()) {
      log.info("Skipping setup guide as it was disabled from configuration");
      messenger.guideDisabled();
      messenger.setGuideState(SetupGuideMessenger.OverallState.DISABLED_BY_FLAG);
    } else if (messenger.isDisabledFromUi()) {
      log.info("Skipping setup guide as it was disabled from ui");
    } else if (ModuleUtil.containOnlyKnownNonJvmModules(project)) {
      log.info("Skipping setup guide as no JVM modules were found");
      messenger.setGuideState(SetupGuideMessenger.OverallState.NO_JAVA_PROJECTS);
    } else {
      log.info("Schedule showing setup guide in {} seconds", DELAY_IN_SECONDS);
      messenger.guideScheduledToOpen();
      return new SetupGuide(project);
    }
    return null;
  }

  /**
   * Returns at once; by the time the task runs the project may be disposed, and showToolWindow
   * then does nothing.
   */
  public void show() {
    // the guide window is opened on the Swing thread after a short delay
    SharedScheduler.getExecutor().schedule(() -> SwingUtils.safeSwingOperation(() -> OpenInstallGuideToolWindowAction.showToolWindow(project)), DELAY_IN_SECONDS, TimeUnit.SECONDS);
  }
}
