/*
 * Reports IDE, plugin and agent details to the JRebel client core by reading IntelliJ application
 * info and the plugin's persisted settings. The agent selection read from RebelSettingsService
 * decides both which JRebel instance supplies the core version and what getAgentSelection reports.
 * Switching to Griffin writes that same setting, so later version and selection calls follow it.
 * Metrics start from the base class map and add plugin-side counters and the Maven and Gradle
 * plugin versions.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationInfo;
import com.talnolio.http.ProxyProvider;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.feature.autocompile.AutoCompileFeature;
import com.talnolio.javarebel.idea.plugin.gradle.GradleUtils17;
import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;
import com.talnolio.javarebel.idea.plugin.util.IntellijVersionUtil;
import com.talnolio.javarebel.idea.plugin.xml.external.RebelXmlGenerationMetrics;
import com.talnolio.jrebel.idea.plugin.maven.MavenUtils;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGenerationMetrics;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.Product;

class IntellijJRebelClientSettings extends JRebelClientSettings {

  /**
   * Griffin mode reuses the integration's JRebel instance, while external mode, the fallback for
   * any other selection, builds a new JRebel from the configured path on every call.
   */
  private JRebel getJRebel() {
    switch (getAgentSelection()) {
      case GRIFFIN:
        return JRebelIntegration.getInstance().getGriffinJRebel();
      case EXTERNAL:
      default:
        return new JRebel(new File(RebelSettingsService.getInstance().getJavaRebelPath()));
    }
  }

  @Override
  public String getCoreVersion() {
    // In external mode this builds a fresh JRebel per call, so a changed agent path in settings
    // shows up in the next version read.
    return getJRebel().getVersionString();
  }

  @Override
  public String getIdePluginVersion() {
    return JRebelIdeaPlugin.getVersion();
  }

  @Override
  public String getIdePluginBuild() {
    // The revision comes from the bundled idea-build.properties resource.
    return loadPropertiesFrom("idea-build.properties").getProperty("revision");
  }

  @Override
  public @NotNull String getIdeName() {
    return "intellij";
  }

  @Override
  public String getIdeProduct() {
    return ApplicationInfo.getInstance().getBuild().getProductCode();
  }

  @Override
  public String getIdePlatformVersion() {
    return IntellijVersionUtil.getBuildNumberUtils().getBuildNumber();
  }

  @Override
  public String getIdeVersion() {
    // Only major and minor are needed
    ApplicationInfo info = ApplicationInfo.getInstance();
    // For example, major version 24 and minor version 1 give "24.1"; any further version parts are
    // dropped.
    return info.getMajorVersion() + "." + info.getMinorVersion();
  }

  @Override
  public @Nullable ProxyProvider getProxyProvider() {
    return IntellijProxyProvider.getInstance();
  }

  @Override
  public @NotNull Product getProduct() {
    return Product.INTELLIJ;
  }

  @Override
  protected void switchJRebelClientToGriffinImpl() {
    RebelSettingsService settings = RebelSettingsService.getInstance();
    // Writes only when the flag is off, so repeated switches leave an already enabled setting
    // untouched.
    if (!settings.isGriffin()) {
      settings.setGriffin(true);
    }
  }

  @Override
  public @NotNull AgentSelection getAgentSelection() {
    RebelSettingsService settings = RebelSettingsService.getInstance();
    return settings.isGriffin() ? AgentSelection.GRIFFIN : AgentSelection.EXTERNAL;
  }

  @Override
  public @Nullable String getExternalAgentPath() {
    return RebelSettingsService.getInstance().getJavaRebelPath();
  }

  @Override
  public @NotNull SyncOnBuildState isRemoteSyncOnBuild() {
    return RemoteIdeStorageHelper.isSyncOnBuild()
        ? SyncOnBuildState.ENABLED
        : SyncOnBuildState.DISABLED;
  }

  @Override
  public Map<String, Object> getMetricsProperties() {
    // Copies the base map so that adding entries never changes the map the superclass returned.
    Map<String, Object> result = new HashMap<>(super.getMetricsProperties());

    // The putAll calls run in order, so when keys collide a later source overwrites an earlier one
    // and the base class values have the lowest priority.
    result.putAll(AutoCompileFeature.getInstance().getMetricsProperties());
    result.putAll(RebelXmlGenerationMetrics.getAvailableProjectCounts());
    result.putAll(SharedRebelXmlGenerationMetrics.getAdditionalMetrics());
    // Maven and Gradle data
    result.put("ide.plugins.maven", MavenUtils.getPluginVersion());
    result.put("ide.plugins.gradle", GradleUtils17.getInstance().getPluginVersion());

    return result;
  }

}
