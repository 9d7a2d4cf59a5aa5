package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;

/**
 * The "JRebel Remote Servers" settings page.
 */
public class RemoteServersConfigurable implements Configurable {

  private RemoteServersEditor editor;
  private final String displayName;

  public RemoteServersConfigurable(String displayName) {
    this.displayName = displayName;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public JComponent createComponent() {
    return getEditor().getRootComponent();
  }

  /**
   * Created lazily on the first createComponent and rebuilt after disposeUIResources.
   */
  private RemoteServersEditor getEditor() {
    if (editor == null) {
      editor = new RemoteServersEditor();
    }
    return editor;
  }

  @Override
  public boolean isModified() {
    // Until the page has been opened there is no editor. It then counts as unmodified, and apply
    // and reset do nothing.
    return editor != null && editor.isModified();
  }

  @Override
  public void apply() {
    if (editor != null) {
      editor.apply();
    }
  }

  @Override
  public void reset() {
    if (editor != null) {
      editor.reset();
    }
  }

  @Override
  public void disposeUIResources() {
    // The next createComponent builds a fresh editor.
    editor = null;
  }
}
