/*
 * Converts a project's modules from IDE-generated rebel.xml to build-tool-generated rebel.xml in
 * the background, and offers a way to undo it. The run first honours the global disable switch. It
 * then gathers enabled modules that allow rebel.xml and probes each through the Maven helper.
 * Modules whose probe succeeds are converted, and a notification is sent whose link starts the
 * reverse conversion. The undo listener keeps its own flag, so however often the link is clicked,
 * the undo changes the modules at most once.
 */
package com.talnolio.javarebel.idea.plugin.xml.external;

import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.feature.external.SharedExternalAutoConvert;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGeneration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

public class ExternalAutoConvert extends Task.Backgroundable {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ExternalAutoConvert.class);

  /**
   * The final false makes the background task non-cancellable, so a conversion cannot be stopped
   * halfway with some modules switched and others not.
   */
  ExternalAutoConvert(Project project) {
    super(project, "Converting modules to external rebel.xml generation", false);
  }

  @Override
  public void run(@NotNull ProgressIndicator progressIndicator) {
    // The disable check comes before any module is touched, so a disabled instance never probes
    // build tools or changes module settings.
    boolean isDisabled = IdeInstance.getInstance().isExternalAutoconvertDisabled();
    log.info("{} is disabled: {}", getClass().getSimpleName(), isDisabled);
    if (isDisabled) {
      log.debug("not converting anything because disabled");
      return;
    }
    // This runs the probe, which invokes the build tool per module, so it can be slow. An empty
    // result ends the run with no conversion, metrics or notification.
    List<IdeModule> candidateModules = getCandidateModules(this.getProject(), progressIndicator);
    if (candidateModules.size() == 0) {
      return;
    }
    // Every surviving candidate is set enabled before its generation type is rewritten.
    for (IdeModule module : candidateModules) {
      ((IntellijIdeModule) module).setJRebelEnabled(true);
    }
    // The blocking call returns only the modules whose rebel.xml was regenerated. A failed module
    // has already been switched back to IDE generation inside that call.
    List<IdeModule> converted = RebelXmlGenerationSource
     .convertToExternalGenerationBlockingAutoConvert(candidateModules, progressIndicator);
    if (converted.isEmpty()) {
      // blocking method is meant to log in case of errors
      log.warn("Initial rebel.xml generation succeeded but second pass failed for {}", candidateModules);
      return;
    }
    int updated = converted.size();
    SharedRebelXmlGeneration.logConvertedSummary(updated, false);
    // The notification gets only the converted modules, so undo never touches a candidate whose
    // conversion failed.
    SharedExternalAutoConvert.sendNotification(converted, getUndoTask(converted));
  }

  @NotNull
  private NotificationLinkListener getUndoTask(@NotNull List<IdeModule> modules) {
    return new NotificationLinkListener() {
      // makes sure the undo is run at most once for these modules
      AtomicBoolean hasRun = new AtomicBoolean(false);

      @Override
      public void onClick() {
        // Each click queues a new background task. The flag is tested inside the task, so two
        // quick clicks start two tasks, but only the first one converts.
        ProgressManager.getInstance()
         .run(new Task.Backgroundable(null, "Converting modules to IDE rebel.xml generation", false) {
           @Override
           public void run(@NotNull ProgressIndicator progressIndicator) {
             // getAndSet reads the old value and marks the flag in one atomic step, so two tasks
             // running at once cannot both see false.
             if (!hasRun.getAndSet(true)) {
               log.info("Will undo changes as user clicked on notification");
               int updated = RebelXmlGenerationSource
                .convertToIdeGenerationBlocking(modules, RebelXmlAction.AUTOCONVERT_UNDO, progressIndicator);
               SharedRebelXmlGeneration.logConvertedSummary(updated, true);
             } else {
               log.info("Already run with provided modules - noop");
             }
           }
         });
      }
    };
  }

  /**
   * The shared filter receives the build-tool probe as a callback, so the per-module probe runs
   * only on the modules that filter hands over.
   */
  private List<IdeModule> getCandidateModules(Project project, ProgressIndicator progressIndicator) {
    List<IdeModule> modules = getIdeModules(project);
    return SharedExternalAutoConvert
     .filterModules(modules, candidates -> filterProjectsWithJRebelPlugin(candidates, progressIndicator));
  }

  /**
   * The result keeps ModuleManager order and holds only modules where rebel.xml is allowed and the
   * plugin is already enabled. Any other module is never considered for auto-conversion.
   */
  private List<IdeModule> getIdeModules(Project project) {
    List<IdeModule> result = new ArrayList<>();
    for (com.intellij.openapi.module.Module module : ModuleManager.getInstance(project).getModules()) {
      if (new RebelXmlUtils(module).isRebelXmlAllowed()) {
        IntellijIdeModule intellijIdeModule = new IntellijIdeModule(module);
        if (intellijIdeModule.isJRebelEnabled()) {
          result.add(intellijIdeModule);
        }
      }
    }
    return result;
  }

  /**
   * Each module is probed by really generating its rebel.xml through the build tool. A module is
   * kept only when the result code is OK. A non-OK code or a thrown exception records a
   * failed-check timestamp on the module instead.
   */
  private List<IdeModule> filterProjectsWithJRebelPlugin(List<IdeModule> modules,
   ProgressIndicator progressIndicator) {
    List<IdeModule> modulesToConvert = new ArrayList<>();
    for (IdeModule module : modules) {
      IntellijIdeModule intellijIdeModule = (IntellijIdeModule) module;
      com.intellij.openapi.module.Module intellijModule = intellijIdeModule.getIntellijModule();
      progressIndicator.setText2(String.format("Checking module %s for external build tool support.", module.getName()));
      // Every exception is caught per module, so one broken build setup does not stop the other
      // modules from being checked.
      try {
        RebelXmlGenerationResult rebelXmlGenerationResult =
         RebelXmlExternalHelper.generateBuildToolRebelXml(intellijModule);
        log.info("Module {} got result {}:{}", module, rebelXmlGenerationResult.buildTool,
         rebelXmlGenerationResult.result);
        if (rebelXmlGenerationResult.result.isOk()) {
          modulesToConvert.add(module);
        } else {
          module.updateLastExternalCheckFailedTimestamp();
        }
      } catch (Exception e) {
        log.info("Could not generate rebel.xml for module {} - {}",
         module.getName(), e.getMessage());
        module.updateLastExternalCheckFailedTimestamp();
      }
    }
    return modulesToConvert;
  }
}
