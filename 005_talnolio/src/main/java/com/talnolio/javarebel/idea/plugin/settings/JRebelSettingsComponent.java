/*
 * Registers the JRebel settings entry as a composite configurable whose child pages hold the real
 * settings. Each page instance and the root editor are created lazily and cached. This level keeps
 * no state of its own, so it never reports changes and applies nothing. Constructing it runs the
 * plugin startup initialisation.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.extensions.BaseExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.options.ConfigurationException;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPluginStartup;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupConfigurable;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelSettingsComponent extends ConfigurableProvider implements Configurable, Configurable.Composite, Configurable.WithEpDependencies {

  private static final String DISPLAY_NAME = "JRebel & XRebel";

  /**
   * Built on the first getConfigurables call and then returned unchanged, so every child page
   * keeps its instance for the life of this object.
   */
  private Configurable[] configurables;

  private JRebelSettingsEditor editor;

  public JRebelSettingsComponent() {
    // Every instance runs the plugin startup init, including those made through
    // createConfigurable.
    JRebelIdeaPluginStartup.init();
  }

  @Override
  public @NotNull Configurable[] getConfigurables() {
    if (configurables == null) {
      configurables = new Configurable[]{
        new StartupConfigurable("JRebel Startup"),
        new RemoteServersConfigurable("JRebel Remote Servers"),
        new AdvancedConfigurable("JRebel Advanced"),
        new StatisticsConfigurable("Statistics"),
        new AboutConfigurable("About")
      };
    }
    return configurables;
  }

  @Override
  public @Nullable Configurable createConfigurable() {
    // As a provider it hands out a fresh instance each time, so every settings session gets its
    // own child pages and editor.
    return new JRebelSettingsComponent();
  }

  @Override
  public @Nls String getDisplayName() {
    return DISPLAY_NAME;
  }

  @Override
  public @Nullable @NonNls String getHelpTopic() {
    return null;
  }

  @Override
  public JComponent createComponent() {
    return getEditor().getRootComponent();
  }

  private JRebelSettingsEditor getEditor() {
    // Created lazily, so the editor exists only once the settings UI has been shown.
    if (editor == null) {
      editor = new JRebelSettingsEditor();
    }
    return editor;
  }

  @Override
  public void disposeUIResources() {
    if (editor != null) {
      // Nulling after dispose lets the next createComponent build a new editor instead of reusing
      // a disposed one.
      editor.dispose();
      editor = null;
    }
  }

  @Override
  public boolean isModified() {
    // Always false, because changes are tracked and applied by the child pages.
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    // Nothing to apply at this level
  }

  @Override
  public @NotNull Collection<BaseExtensionPointName<?>> getDependencies() {
    // Declares no extension-point dependencies, so no extension change requires recreating this
    // configurable.
    return Collections.emptyList();
  }
}
