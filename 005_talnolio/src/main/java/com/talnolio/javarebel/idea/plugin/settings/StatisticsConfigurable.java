/*
 * Adapts StatisticsEditor to the platform's settings page contract: it creates the editor lazily,
 * reports its modified state, and routes apply and reset to it. createComponent() and getEditor()
 * both build the editor on first use, and disposeUIResources() drops it so the next call starts
 * with a fresh one.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatisticsConfigurable implements Configurable {

  private final String displayName;

  private StatisticsEditor editor;

  public StatisticsConfigurable(String displayName) {
    this.displayName = displayName;
  }

  @Nls
  public String getDisplayName() {
    return displayName;
  }

  @Nullable
  public String getHelpTopic() {
    return null;
  }

  @Nullable
  public JComponent createComponent() {
    if (editor == null) {
      editor = new StatisticsEditor();
    }
    return editor.getRootComponent();
  }

  public boolean isModified() {
    return getEditor().isModified();
  }

  public void disposeUIResources() {
    editor = null;
  }

  @NotNull
  private StatisticsEditor getEditor() {
    if (editor == null) {
      editor = new StatisticsEditor();
    }
    return editor;
  }

  public void apply() {
    // The config check runs before saving.
    getEditor().checkConfig();
    getEditor().save();
  }

  public void reset() {
    // Reset rereads the stored values through refresh() on the same editor instance.
    refresh();
  }

  public void refresh() {
    getEditor().refresh();
  }
}
