/*
 * Per-project settings component persisted in the workspace file under the name "JRebelWorkspace".
 * getInstance fetches it as a project service. getState returns the instance itself, so its public
 * boolean fields are what gets serialized. loadState copies the fields of the deserialized bean
 * onto this existing instance instead of replacing it.
 */
package com.talnolio.javarebel.idea.plugin.settings.state;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Configuration for storing user settings for a IDE workspace.
 * This is stored into $WORKSPACE_FILE$.
 */
@State(
  name = "JRebelWorkspace",
  storages = @Storage("$WORKSPACE_FILE$")
)
public class JRebelWorkspaceConfiguration implements PersistentStateComponent<JRebelWorkspaceConfiguration> {
  /**
   * Both flags are public mutable fields so the XML serializer can read and write them; false
   * applies when nothing is stored.
   */
  public boolean jrebelEnabledAutocompile = false;
  public boolean hasSeenReactiveStreamsDisablingDialog = false;

  public static JRebelWorkspaceConfiguration getInstance(Project project) {
    return project.getService(JRebelWorkspaceConfiguration.class);
  }

  @Override
  public JRebelWorkspaceConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull JRebelWorkspaceConfiguration state) {
    // Copying onto this instance keeps references held by callers of getInstance valid after a
    // reload.
    XmlSerializerUtil.copyBean(state, this);
  }

}
