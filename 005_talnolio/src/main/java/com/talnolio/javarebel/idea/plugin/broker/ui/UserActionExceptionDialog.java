package com.talnolio.javarebel.idea.plugin.broker.ui;

import com.intellij.openapi.ui.DialogWrapper;
import com.talnolio.javarebel.idea.plugin.broker.ui.action.UserActionException;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Tells the user why a broker action could not be done.
 */
public class UserActionExceptionDialog extends DialogWrapper {

  private final UserActionException exception;

  public UserActionExceptionDialog(UserActionException exception) {
    super(true);
    this.exception = exception;
    setTitle("JRebel Broker");
    // Call init() only after the field is set, because it builds the center panel, which reads the
    // exception.
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    // JLabel renders a message starting with <html> as HTML and any other message as plain text.
    return new JLabel(exception.getMessage());
  }
}
