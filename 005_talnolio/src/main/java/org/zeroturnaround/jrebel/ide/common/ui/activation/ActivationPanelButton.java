package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A button of the activation dialog whose text and action change with the dialog's state.
 */
public class ActivationPanelButton extends JButton {

  public enum Content {
    ACTIVATE("Activate JRebel"),
    START_TRIAL("Start trial"),
    CLOSE("Close"),
    ENABLE_PROJECTS("Enable the agent for projects"),
    CONTACT_SUPPORT("Contact support"),
    RESEND_EMAIL("Resend e-mail");

    public final String text;

    Content(String text) {
      this.text = text;
    }
  }

  /**
   * null until configure is first called.
   */
  private Content content;

  public ActivationPanelButton(String name) {
    setName(name);
  }

  /** Shows the content and makes the listener the button's only action. */
  public void configure(Content content, ActionListener listener) {
    this.content = content;
    setText(content.text);
    // Removes every listener, including any added elsewhere, so actions from an earlier state
    // never pile up.
    for (ActionListener l : getActionListeners()) {
      removeActionListener(l);
    }
    addActionListener(listener);
    // Configuring a button always makes it visible.
    setVisible(true);
  }

  public Content getContent() {
    return content;
  }
}
