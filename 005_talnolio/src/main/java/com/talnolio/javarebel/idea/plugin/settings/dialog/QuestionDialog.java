package com.talnolio.javarebel.idea.plugin.settings.dialog;

import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A yes/no question: showDialog asks it, getResult tells whether the user said yes.
 */
public class QuestionDialog extends DialogWrapper {

  private final String message;
  private final Icon icon;
  private final Image windowIcon;
  /**
   * False until showDialog has run.
   */
  private boolean result;

  public QuestionDialog(String title, String message, Icon icon, Image windowIcon) {
    super(true);
    this.message = message;
    this.icon = icon;
    this.windowIcon = windowIcon;
    setTitle(title);
    setOKButtonText("Yes");
    setCancelButtonText("No");
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout(10, 0));
    if (icon != null) {
      panel.add(new JLabel(icon), BorderLayout.WEST);
    }
    panel.add(new JLabel(message), BorderLayout.CENTER);
    return panel;
  }

  public void showDialog(Component parent) {
    Window window = getWindow();
    // The window icon is set before the dialog is shown.
    if (window != null && windowIcon != null) {
      window.setIconImage(windowIcon);
    }
    // True only for Yes (OK). No or closing the window gives false.
    result = showAndGet();
  }

  public boolean getResult() {
    return result;
  }
}
