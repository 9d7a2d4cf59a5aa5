/*
 * Builds the identifier a module is known by for remote use, choosing its inputs by build system.
 * Maven modules contribute their group and artifact ids, while Gradle and unrecognized modules
 * contribute only the module name. Every path records usage metrics in preferences before
 * returning, so each call also writes preferences. constructSanitizedRemoteModuleID always
 * includes the Maven group and passes the result through sanitizeName.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.idea.plugin.maven.MavenUtils;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.remote.RebelRemoteModuleName;

public class RemoteModuleName {
  private static final Log log = Log.getInstance(RemoteModuleName.class);

  @NotNull
  public static String constructSanitizedRemoteModuleID(@NotNull Module module) {
    return RebelRemoteModuleName.sanitizeName(constructRemoteModuleID(module, true));
  }

  /**
   * Maven is checked before Gradle, so a module matching both is treated as Maven. useGroup only
   * affects the Maven path; the Gradle and fallback paths ignore it.
   */
  @NotNull
  public static String constructRemoteModuleID(@NotNull Module module, boolean useGroup) {
    if (MavenUtils.isMavenModule(module)) {
      return getMavenRemoteId(module, useGroup);
    }
    else if (GradleXmlUtils.isGradleModule(module)) {
      return getGradleRemoteId(module);
    }

    log.info("Module {} is not detected as gradle or maven for remote id generation", module);

    storeRemoteIdMetrics(module, null, null, "none"); //collect metrics

    //determine name from the module name only
    return RebelRemoteModuleName.constructModuleName(module.getName(), null, null);
  }

  /**
   * The Gradle project id and group are only logged and recorded in metrics; the returned name is
   * built from the module name alone, as in the fallback path.
   */
  private static String getGradleRemoteId(@NotNull Module module) {
    String artifactId = ExternalSystemApiUtil.getExternalProjectId(module);
    String groupId = ExternalSystemApiUtil.getExternalProjectGroup(module);

    log.info("Calculating remote id using gradle from module name '{}', group '{}', artifactId '{}'", module.getName(), groupId, artifactId);

    storeRemoteIdMetrics(module, groupId, artifactId, "gradle"); //collect metrics

    return RebelRemoteModuleName.constructModuleName(module.getName(), null, null);
  }

  private static String getMavenRemoteId(@NotNull Module module, boolean useMavenGroup) {
    // With useMavenGroup false the group is null, which also makes the groupid.available metric
    // "false".
    String groupId = useMavenGroup ? MavenUtils.getMavenGroupId(module) : null;
    String artifactId = MavenUtils.getMavenArtifactId(module);

    log.info("Calculating remote id using maven from module name '{}', group '{}', artifactId '{}'", module.getName(), groupId, artifactId);

    storeRemoteIdMetrics(module, groupId, artifactId, "maven"); //collect metrics

    return RebelRemoteModuleName.constructModuleName(module.getName(), groupId, artifactId);
  }

  /**
   * Writes four keys in one transaction. The availability flags are "true" only for non-null,
   * non-empty values. The match flag is "true" only when the module name equals the artifact id
   * exactly, so a null artifact id gives "false". For example, module "core" with artifact id
   * "core" gives "true".
   */
  private static void storeRemoteIdMetrics(Module module, String groupId, String artifactId, String idSource) {
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    prefs.run(new PreferencesTransaction()
        //generation source used
        .put("ide.rebel-xml.id.source", idSource)
        .put("ide.rebel-xml.groupid.available", Boolean.toString(groupId != null && !groupId.isEmpty()))
        .put("ide.rebel-xml.artifactid.available", Boolean.toString(artifactId != null && !artifactId.isEmpty()))
        .put("ide.rebel-xml.artifactid.match", Boolean.toString(module.getName().equals(artifactId))));
  }
}
