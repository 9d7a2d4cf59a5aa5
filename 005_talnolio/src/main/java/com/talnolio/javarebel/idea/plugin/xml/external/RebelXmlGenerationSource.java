package com.talnolio.javarebel.idea.plugin.xml.external;

import com.intellij.openapi.progress.ProgressIndicator;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGeneration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Switches modules between IDE-generated and build-tool-generated rebel.xml, in both directions.
 * Each direction first rewrites the module preferences, then regenerates each module's rebel.xml
 * while updating the progress indicator, then sends one metrics message with the success count.
 * Bulk entry points also mark modules so auto-conversion will not touch them again. A module whose
 * external generation fails is put back to IDE generation.
 */
public class RebelXmlGenerationSource {
  private static final Log log = Log.getInstance(RebelXmlGenerationSource.class);

  /**
   * Splits only the enabled modules by generation type. A module whose type is not IDE counts as
   * external, and disabled modules appear in neither list.
   */
  public static IdeExternalModules getIdeExternalGenerationModules() {
    List<IdeModule> modules = IdeInstance.getInstance().getModules();
    List<IdeModule> ideGenerationModules = new ArrayList<>();
    List<IdeModule> extGenerationModules = new ArrayList<>();
    for (IdeModule module : modules) {
      if (module.isJRebelEnabled()) {
        if (module.isIdeRebelXmlGenerationType()) {
          ideGenerationModules.add(module);
        } else {
          extGenerationModules.add(module);
        }
      }
    }
    return new IdeExternalModules(ideGenerationModules, extGenerationModules);
  }

  /**
   * Only successfully converted modules are marked no-autoconvert. The summary gets the full
   * requested list together with the success count, so the gap between them is the number of
   * failures.
   */
  public static void convertAllToExternalGenerationBulk(ProgressIndicator progressIndicator,
   List<IdeModule> modules) {
    List<IdeModule> converted = convertToExternalGenerationBlocking(
     modules, RebelXmlAction.BULK_CONVERT_EXTERNAL, progressIndicator);
    setNoAutoConvert(converted);
    SharedRebelXmlGeneration.notifyExternalConvertSummary(modules, converted.size());
  }

  /**
   * @param modules - modules to convert
   * @return modules that were successfully converted
   */
  static List<IdeModule> convertToExternalGenerationBlockingAutoConvert(List<IdeModule> modules,
   ProgressIndicator progressIndicator) {
    return convertToExternalGenerationBlocking(modules, RebelXmlAction.AUTOCONVERT, progressIndicator);
  }

  /**
   * Every module's preference is switched to external before any generation starts. A failed
   * module is reverted in the catch block, so afterwards each module is either external with a
   * regenerated file or back on IDE generation.
   */
  private static List<IdeModule> convertToExternalGenerationBlocking(List<IdeModule> modules, RebelXmlAction action,
   ProgressIndicator progressIndicator) {
    log.info("Will convert {} modules - {}", modules.size(), modules);
    List<IdeModule> updated = Collections.synchronizedList(new ArrayList<>());
    for (IdeModule module : modules) {
      module.setRebelXmlGenerationType(false);
    }
    for (int i = 0; i < modules.size(); i++) {
      IdeModule module = modules.get(i);
      progressIndicator.setText2("Generating for module " + module.getName());
      // The fraction is set before each module's work, so with 4 modules it goes 0, 0.25, 0.5 and
      // 0.75, and it never reaches 1 inside the loop.
      progressIndicator.setFraction((double) i / modules.size());
      try {
        com.intellij.openapi.module.Module intellijModule = ((IntellijIdeModule)module).getIntellijModule();
        RebelXML rebelXML = RebelXML.getInstance(intellijModule);
        // The old file is deleted and the location is updated before external generation, so the
        // new file is not written beside the one the IDE generated earlier.
        rebelXML.delete();
        rebelXML.updateForLocationChange();
        rebelXML.generateWithError(true /* external generation */);
        updated.add(module);
        SharedRebelXmlGeneration.logConvertedModule(module, false);
      } catch (Exception e) {
        changePreferencesToIdeGeneration(module);
        SharedRebelXmlGeneration.logFailedToConvertModule(module, false);
        log.error("Failed to generate rebel.xml for project {}", module.getName(), e);
      }
    }
    RebelXmlGenerationMetrics.sendConvertMessage(action, updated.size());
    return updated;
  }

  public static void convertAllToIdeGenerationBulk(ProgressIndicator progressIndicator) {
    List<IdeModule> modules = getIdeExternalGenerationModules().getExternalGenerationModules();
    int updated = convertToIdeGenerationBlocking(modules, RebelXmlAction.BULK_CONVERT_IDE, progressIndicator);
    SharedRebelXmlGeneration.notifyIdeConvertSummary(modules, updated);
  }

  /**
   * For an empty list it returns 0 early and sends no metrics. Otherwise it switches every module
   * to IDE generation and marks all of them no-autoconvert before generating. A module whose
   * regeneration then fails stays on IDE generation and is not counted in the result.
   */
  static int convertToIdeGenerationBlocking(
   List<IdeModule> modules, RebelXmlAction action, ProgressIndicator indicator) {
    if (modules.isEmpty()) {
      log.info("No modules to convert to external");
      return 0;
    }
    log.info("Will convert {} modules - {}", modules.size(), modules);
    for (IdeModule module : modules) {
      changePreferencesToIdeGeneration(module);
    }
    setNoAutoConvert(modules);
    int result = 0;
    for (int i = 0; i < modules.size(); i++) {
      IdeModule module = modules.get(i);
      indicator.setText2("Generating for module " + module.getName());
      indicator.setFraction((double) i / modules.size());
      try {
        com.intellij.openapi.module.Module intellijModule = ((IntellijIdeModule) module).getIntellijModule();
        RebelXML rebelXML = RebelXML.getInstance(intellijModule);

        // Unlike the external direction, there is no delete step: only the location is updated
        // before regenerating.
        rebelXML.updateForLocationChange();
        rebelXML.generateWithError(false /* ide generation */);
        SharedRebelXmlGeneration.logConvertedModule(module, true);
        result += 1;
      } catch (Exception e) {
        SharedRebelXmlGeneration.logFailedToConvertModule(module, true);
        log.error("Failed to generate rebel.xml for module " + module.getName(), e);
      }
    }
    RebelXmlGenerationMetrics.sendConvertMessage(action, result);
    return result;
  }

  /**
   * @param module - one of the modules being converted
   */
  private static void changePreferencesToIdeGeneration(IdeModule module) {
    module.clearSavedRebelXml();
    module.setRebelXmlGenerationType(true);
  }

  private static void setNoAutoConvert(List<IdeModule> modules) {
    for (IdeModule module : modules) {
      module.setExternalGenerationNoAutoconvert(true);
    }
  }

  /* To return two lists at once and be able to name them */
  public static class IdeExternalModules {
    private final List<IdeModule> ideGenerationModules;
    private final List<IdeModule> externalGenerationModules;

    private IdeExternalModules(
     List<IdeModule> ideGenerationModules,
     List<IdeModule> externalGenerationModules) {
      this.ideGenerationModules = ideGenerationModules;
      this.externalGenerationModules = externalGenerationModules;
    }

    public List<IdeModule> getIdeGenerationModules() {
      return ideGenerationModules;
    }

    public List<IdeModule> getExternalGenerationModules() {
      return externalGenerationModules;
    }
  }

}
