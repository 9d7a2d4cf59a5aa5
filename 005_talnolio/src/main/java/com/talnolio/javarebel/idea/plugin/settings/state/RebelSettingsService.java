package com.talnolio.javarebel.idea.plugin.settings.state;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.talnolio.javarebel.idea.plugin.EmbeddedAgents;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This class contains the state of all persistent settings used throughout the plugin.
 * This class serves as a centralized point of state for all settings
 * used in the plugin, so it can be easily displayed in the settings
 * panel, written to / read from disk etc.
 */
@com.intellij.openapi.components.State(name = "JavaRebelPlugin", storages = @Storage("javarebel.xml"))
public class RebelSettingsService implements PersistentStateComponent<RebelSettingsService.State> {

  /**
   * Public fields and defaults are what the settings file holds. A field that is absent from the
   * file keeps the default set here.
   */
  public static class State {

    public String javaRebelPath;
    public boolean griffin = true;

    // Used to preserve the choice of panels on Settings->Integrated Startup page
    public int settingsStartupRadioSelection = 0;

    public Map<String, String> ideInstallationStorage = new HashMap<>();
  }

  public static class IntellijIdeCommonStorage extends IdeStorage {

    @Override
    public String getString(String key) {
      // Every call goes through getInstance(), so the map it reads is the one in the current
      // state, including after loadState swaps it out.
      return getInstance().state.ideInstallationStorage.get(key);
    }

    @Override
    public void setString(String key, String value) {
      getInstance().state.ideInstallationStorage.put(key, value);
    }
  }

  private RebelSettingsService.State state = new RebelSettingsService.State();

  @NotNull
  public static RebelSettingsService getInstance() {
    return ApplicationManager.getApplication().getService(RebelSettingsService.class);
  }

  public String getJavaRebelPath() {
    return state.javaRebelPath;
  }

  public void setJavaRebelPath(String newPath) {
    state.javaRebelPath = newPath;
  }

  public boolean isGriffin() {
    return state.griffin;
  }

  public void setGriffin(boolean value) {
    state.griffin = value;
  }

  public int getSettingsStartupRadioSelection() {
    return state.settingsStartupRadioSelection;
  }

  public void setSettingsStartupRadioSelection(int value) {
    state.settingsStartupRadioSelection = value;
  }

  @Override
  public State getState() {
    return state;
  }

  @Override
  public void loadState(@NotNull RebelSettingsService.State state) {
    // The whole state object is replaced. Code must read settings through this service, not from a
    // State it kept earlier.
    this.state = state;
  }

  @NotNull
  public static String getRebelPath() {
    RebelSettingsService settings = getInstance();
    String agentPath = null;
    if (!settings.isGriffin()) {
      agentPath = settings.getJavaRebelPath();
    }
    if (agentPath == null) {
      agentPath = EmbeddedAgents.getGriffinAgentPath();
    }
    if (agentPath == null) {
      throw new RuntimeException("Could not find any JRebel Agent");
    }
    return agentPath.trim();
  }
}
