/*
 * Supplies build-tool counts for rebel.xml generation metrics to the shared metrics code. Each
 * entry point passes getBuildToolCount as a callback, so the modules are counted when the shared
 * code asks for them, not when the method is called.
 */
package com.talnolio.javarebel.idea.plugin.xml.external;

import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.xml.GradleXmlUtils;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.idea.plugin.maven.MavenUtils;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.feature.external.RebelXmlAction;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGenerationMetrics;

public class RebelXmlGenerationMetrics {

  public static Map<String, Object> getAvailableProjectCounts() {
    return SharedRebelXmlGenerationMetrics.getAvailableProjectCounts(RebelXmlGenerationMetrics::getBuildToolCount);
  }

  /**
   * Counts every module known to the IDE instance by build tool. A module detected as Maven is
   * never also counted as Gradle, and a module matching neither is skipped. For example, one Maven
   * module, one Gradle module and one plain module give maven=1, gradle=1.
   */
  private static SharedRebelXmlGenerationMetrics.BuildToolCount getBuildToolCount() {
    int gradle = 0;
    int maven = 0;
    List<IdeModule> modules = IdeInstance.getInstance().getModules();
    for (IdeModule module : modules) {
      // The cast assumes every module from the IDE instance is an IntellijIdeModule. Any other
      // implementation would throw ClassCastException here.
      IntellijIdeModule intellijIdeModule = (IntellijIdeModule) module;
      com.intellij.openapi.module.Module intellijModule = intellijIdeModule.getIntellijModule();
      if (MavenUtils.isMavenModule(intellijModule)) {
        maven += 1;
      } else if (GradleXmlUtils.isGradleModule(intellijModule)) {
        gradle += 1;
      }
    }
    // The constructor takes Maven first and Gradle second, which is the reverse of the local
    // variable declaration order.
    return new SharedRebelXmlGenerationMetrics.BuildToolCount(maven, gradle);
  }

  /**
   * @param action - conversion direction
   * @param changedModules - how many modules were successfully converted
   */
  public static void sendConvertMessage(RebelXmlAction action, int changedModules) {
    new SharedRebelXmlGenerationMetrics()
     .sendConvertMessage(action, changedModules, RebelXmlGenerationMetrics::getBuildToolCount);
  }

  public static void scheduleStatusMessage() {
    new SharedRebelXmlGenerationMetrics().scheduleStatusMessage(RebelXmlGenerationMetrics::getBuildToolCount);
  }
}
