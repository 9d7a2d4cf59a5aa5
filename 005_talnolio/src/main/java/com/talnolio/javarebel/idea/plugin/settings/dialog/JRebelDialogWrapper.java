package com.talnolio.javarebel.idea.plugin.settings.dialog;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * A question or message dialog: a title, an (HTML) message with an optional icon, an OK button with
 * the given text and Cancel.
 */
public class JRebelDialogWrapper extends DialogWrapper {

  private final String message;
  private final Icon icon;

  public JRebelDialogWrapper(@Nullable Project project, String title, String message, String okText) {
    this(project, title, message, okText, null);
  }

  public JRebelDialogWrapper(@Nullable Project project, String title, String message, String okText, @Nullable Icon icon) {
    // The project may be null.
    super(project);
    this.message = message;
    this.icon = icon;
    setTitle(title);
    setOKButtonText(okText);
    // Call init() after the fields are set, because it builds the center panel from message and
    // icon.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout(10, 0));
    if (icon != null) {
      panel.add(new JLabel(icon), BorderLayout.WEST);
    }
    // JLabel renders a message starting with <html> as HTML and any other message as plain text.
    panel.add(new JLabel(message), BorderLayout.CENTER);
    return panel;
  }
}
