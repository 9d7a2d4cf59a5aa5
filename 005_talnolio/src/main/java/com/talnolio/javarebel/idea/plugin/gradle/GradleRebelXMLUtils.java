/*
 * Collects the directories that a Gradle-imported IntelliJ module compiles into, and its web
 * application directory, by reading the Gradle project data the IDE stores for the module's root
 * project. Both public lookups go through getGradleProjectStructure and getGradleSourceSet. They
 * then keep only the source set nodes whose id equals the module's external project id. Kotlin
 * output directories are found separately: the module's id is split into a project id and a source
 * set name, and the matching Kotlin source set data is read by reflection. Each result maps a path
 * to the module, and missing project data gives an empty result.
 */
package com.talnolio.javarebel.idea.plugin.gradle;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.ProjectKeys;
import com.intellij.openapi.externalSystem.model.project.ExternalSystemSourceType;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.plugins.gradle.model.data.GradleSourceSetData;
import org.jetbrains.plugins.gradle.model.data.War;
import org.jetbrains.plugins.gradle.model.data.WebConfigurationModelData;
import org.jetbrains.plugins.gradle.settings.GradleProjectSettings;
import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * A set of utilities that extract JRebel-relevant information from a Gradle module.
 */
public class GradleRebelXMLUtils {

  /**
   * Configuration key read through RebelConf; when it is unset, the Kotlin output lookup runs.
   */
  private static final String RESOLVE_KOTLIN_OUTPUT_PATH = "rebel.ide.intellij.gradle.resolve_kotlin_output_path";
  private static final Log log = Log.getInstance(GradleRebelXMLUtils.class);

  public static boolean isGradleBuildDelegation(Module module) {

    return GradleProjectSettings.isDelegatedBuildEnabled(module);
  }

  /**
   * Returns gradle build output paths.
   */
  public static Map<String, Module> getGradleOutputPaths(Module module) {

    // Insertion order is kept, so resource paths come before source paths and Kotlin paths come
    // last; putIfAbsent keeps the first module recorded for a path.
    Map<String, Module> result = new LinkedHashMap<>();
    String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(module);
    Collection<DataNode<GradleSourceSetData>> nodes = getGradleSourceSet(module);

    for (DataNode<GradleSourceSetData> node : nodes) {
      // Only the source set whose id equals the module's own id counts; if the module has no
      // external project id, no node matches here.
      if (!node.getData().getId().equals(externalProjectId)) {
        continue;
      }
      String resourcesPath = node.getData().getCompileOutputPath(ExternalSystemSourceType.RESOURCE);
      String sourcesPath = node.getData().getCompileOutputPath(ExternalSystemSourceType.SOURCE);
      log.trace("Module '{}' gradle outputs: resources '{}', sources '{}'", module, resourcesPath, sourcesPath);
      // A source set may have no output for a given type, so null paths are skipped rather than
      // stored as keys.
      if (resourcesPath != null) {
        result.putIfAbsent(resourcesPath, module);
      }
      if (sourcesPath != null) {
        result.putIfAbsent(sourcesPath, module);
      }
    }
    if (RebelConf.getBooleanOrDefault(RESOLVE_KOTLIN_OUTPUT_PATH, true)) {
      Collection<String> gradleKotlinOutputPaths = getGradleKotlinOutputPaths(module);
      for (String path : gradleKotlinOutputPaths) {
        result.putIfAbsent(path, module);
      }
    }
    return result;
  }


  /**
   * Returns Gradle project structure output paths suitable for a `web` section of `rebel.xml'
   */
  public static Map<String, Module> getGradleWebappPath(Module module) {

    // Unlike the map of output paths, this map does not keep insertion order.
    Map<String, Module> result = new HashMap<>();
    String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(module);
    Collection<DataNode<GradleSourceSetData>> nodes = getGradleSourceSet(module);

    for (DataNode<GradleSourceSetData> node : nodes) {
      if (!externalProjectId.equals(node.getData().getId())) {
        continue;
      }
      DataNode<WebConfigurationModelData> webNode = ExternalSystemApiUtil.find(node, WebConfigurationModelData.KEY);
      if (webNode != null) {
        WebConfigurationModelData data = webNode.getData();
        // Only the first War artifact is used, so a source set with several wars maps only the
        // first one's webapp directory.
        if (!data.getArtifacts().isEmpty()) {
          War war = data.getArtifacts().get(0);
          String path = war.getWebAppDir().toString();
          log.trace("Adding dir '{}' to module '{}' web mappings from '{}' of '{}'", path, module, war, node);
          result.put(path, module);
        }
      }
    } // for
    return result;
  }

  /**
   * Searches the whole project tree, not just this module's node, so callers must filter the
   * result by id themselves.
   */
  private static Collection<DataNode<GradleSourceSetData>> getGradleSourceSet(Module module) {
    DataNode<ProjectData> projectStructure = getGradleProjectStructure(module);
    if (projectStructure == null) {
      return Collections.emptySet();
    }

    Collection<DataNode<GradleSourceSetData>> sourceSets =
      ExternalSystemApiUtil.findAllRecursively(projectStructure, GradleSourceSetData.KEY);
    if (sourceSets.isEmpty()) {
      log.trace("No GradleSourceSetData found for module {}", module);
    }
    else {
      log.trace("Module '{}' has GradleSourceSetDatas '{}'", module, sourceSets);
    }
    return sourceSets;
  }

  /**
   * Looks up the data the IDE stored for this module's Gradle root project, and returns null when
   * none has been imported.
   */
  private static DataNode<ProjectData> getGradleProjectStructure(Module module) {
    String rootProjectPath = ExternalSystemApiUtil.getExternalRootProjectPath(module);
    ProjectDataManager dataManager = ProjectDataManager.getInstance();
    ExternalProjectInfo projectData = dataManager.getExternalProjectData(module.getProject(), GradleConstants.SYSTEM_ID, rootProjectPath);
    if (projectData == null) {
      return null;
    }

    return projectData.getExternalProjectStructure();
  }

  private static Collection<String> getGradleKotlinOutputPaths(Module module) {
    DataNode<ProjectData> projectStructure = getGradleProjectStructure(module);
    if (projectStructure == null) {
      return Collections.emptySet();
    }

    Set<String> destinations = new HashSet<>();
    try {
      Collection<DataNode<ModuleData>> modules = ExternalSystemApiUtil.findAllRecursively(projectStructure, ProjectKeys.MODULE);

      String externalProjectId = ExternalSystemApiUtil.getExternalProjectId(module);
      // Example: the id "app:main" gives the plain id "app" and the source set "main". An id
      // without ':' makes lastIndexOf return -1, so substring throws, and the outer catch returns
      // the empty set.
      int sourceSetDelimiterPos = externalProjectId.lastIndexOf(':');
      String plainExternalProjectId = externalProjectId.substring(0, sourceSetDelimiterPos);
      String sourceSetLookup = externalProjectId.substring(sourceSetDelimiterPos + 1);

      // If several module nodes share the id, any one of them is used.
      DataNode<ModuleData> moduleDataNode = modules.stream()
              .filter(node -> node.getData().getId().equals(plainExternalProjectId))
              .findAny()
              .orElse(null);
      if (moduleDataNode == null) {
        return Collections.emptySet();
      }

      log.trace("Found module data for module '{}': '{}'", module.getName(), moduleDataNode.getData());

      // Kotlin nodes are matched by the class name of their data type as a string, so this class
      // needs no compile-time link to the Kotlin plugin.
      Collection<DataNode<?>> nodes = ExternalSystemApiUtil.findAllRecursively(moduleDataNode, (Predicate<DataNode>) node -> "org.jetbrains.kotlin.idea.gradle.configuration.KotlinGradleSourceSetData".equals(node.getKey().getDataType()));

      for (DataNode<?> node : nodes) {
        Object data = node.getData();
        // Failures are caught for each node, so one unreadable node does not drop the destinations
        // found for the others.
        try {
          log.trace("Module '{}' has source set data '{}'", module.getName(), data);
          String destination = getKotlinSourceSetDestination(data, sourceSetLookup);
          if (destination != null) {
            destinations.add(destination);
            log.trace("Module '{}' has Kotlin destination '{}'", module, destination);
          }
        } catch (Throwable t) {
          log.trace("Couldn't access Kotlin source set data", t);
        }
      } // for
    } catch (Throwable t) {
      log.trace("Couldn't find Kotlin source set data", t);
    }
    return destinations;
  }

  @NeededUntil(version = TestedIntelliJVersions.IJ_2024_1,
    comment = "Full de-reflection becomes viable once the minimum supported IDE is 2024.2.1+ (i.e. after dropping 2024.1): only then does the Kotlin plugin ship the supportsKotlinPluginMode extension point, so a <depends> on it can satisfy the K1/K2 contract. The data access itself is already typeable from 2023.3 (getCompilerArguments() -> CommonCompilerArguments, getDestination() via a K2JVMCompilerArguments cast); the Kotlin-plugin dependency contract is the binding blocker.")
  private static String getKotlinSourceSetDestination(Object sourceSetData, String sourceSetLookup)
          throws ReflectiveOperationException {
    // getDeclaredMethod finds only methods declared on the runtime class itself, not inherited
    // ones; a missing method throws, and the caller's handler for that node catches it.
    String sourceSetName = (String) sourceSetData.getClass().getDeclaredMethod("getSourceSetName").invoke(sourceSetData);

    // Returning null tells the caller that this Kotlin source set has a different name, such as
    // test when the lookup is for main.
    if (!sourceSetLookup.equals(sourceSetName)) {
      return null;
    }

    Object compilerArgs = sourceSetData.getClass().getDeclaredMethod("getCompilerArguments").invoke(sourceSetData);
    return (String) compilerArgs.getClass().getDeclaredMethod("getDestination").invoke(compilerArgs);
  }
}
