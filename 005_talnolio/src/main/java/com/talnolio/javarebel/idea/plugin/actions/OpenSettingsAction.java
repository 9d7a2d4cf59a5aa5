/*
 * Opens the settings dialog at the JRebelSettingsComponent page for the current project.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.talnolio.javarebel.idea.plugin.settings.JRebelSettingsComponent;

public class OpenSettingsAction extends AbstractOpenSettingsAction<JRebelSettingsComponent> {
  public OpenSettingsAction() {
    super(JRebelSettingsComponent.class);
  }
}
