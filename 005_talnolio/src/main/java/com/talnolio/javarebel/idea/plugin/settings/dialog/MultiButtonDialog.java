package com.talnolio.javarebel.idea.plugin.settings.dialog;

import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A message with up to three buttons, each running its action and closing the dialog; closing it
 * otherwise runs the cancel action.
 */
public class MultiButtonDialog extends DialogWrapper {

  /** A button: its text and what it does. */
  public static class ButtonAction {
    private final String text;
    private final Runnable action;

    public ButtonAction(String text, Runnable action) {
      this.text = text;
      this.action = action;
    }

    public String getText() {
      return text;
    }

    public Runnable getAction() {
      return action;
    }
  }

  private final String message;
  private final Icon icon;
  private final Image titleImage;
  private final List<ButtonAction> buttons = new ArrayList<>();
  private final Runnable cancelAction;
  /**
   * Stays false unless one of the buttons was pressed. showDialog then runs the cancel action.
   */
  private boolean buttonChosen;

  public MultiButtonDialog(String title, String message, Icon icon, Image titleImage,
      ButtonAction button1, ButtonAction button2, ButtonAction button3, Runnable cancelAction) {
    super(true);
    this.message = message;
    this.icon = icon;
    this.titleImage = titleImage;
    this.cancelAction = cancelAction;
    // Null buttons are skipped and the rest keep their order. With all three null, the dialog can
    // only be closed.
    for (ButtonAction b : new ButtonAction[]{button1, button2, button3}) {
      if (b != null) {
        buttons.add(b);
      }
    }
    setTitle(title);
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

  @Override
  protected Action[] createActions() {
    // This replaces the default OK and Cancel, so only the given buttons appear.
    List<Action> actions = new ArrayList<>();
    for (ButtonAction b : buttons) {
      actions.add(new AbstractAction(b.getText()) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Set before closing, so showDialog does not run the cancel action as well.
          buttonChosen = true;
          // The dialog is closed before the button's action runs.
          close(OK_EXIT_CODE);
          b.getAction().run();
        }
      });
    }
    return actions.toArray(new Action[0]);
  }

  public void showDialog(Component parent) {
    // The window icon is set before show.
    Window window = getWindow();
    if (window != null && titleImage != null) {
      window.setIconImage(titleImage);
    }
    // Modal, so show returns only once the dialog is closed and buttonChosen is final.
    show();
    if (!buttonChosen && cancelAction != null) {
      cancelAction.run();
    }
  }
}
