package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;

import javax.swing.event.HyperlinkListener;

/**
 * What one popup shows: title, text, kind, the project it belongs to and the listener of its links.
 */
public class PopupData {

  public enum Type {
    INFO, WARNING, ERROR
  }

  /**
   * A mutable holder. Nothing checks that the fields are set before the popup is shown.
   */
  private Project project;
  private String title;
  private String text;
  /**
   * INFO when setType is never called. The other fields stay null until they are set.
   */
  private Type type = Type.INFO;
  private HyperlinkListener listener;

  public Project getProject() {
    return project;
  }

  public void setProject(Project project) {
    this.project = project;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public HyperlinkListener getListener() {
    return listener;
  }

  public void setListener(HyperlinkListener listener) {
    this.listener = listener;
  }
}
