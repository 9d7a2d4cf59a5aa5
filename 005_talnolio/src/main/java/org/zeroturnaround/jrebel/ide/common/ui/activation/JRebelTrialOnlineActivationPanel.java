package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;

/**
 * The individual trial page: the user's name and e-mail for the trial registration.
 */
public class JRebelTrialOnlineActivationPanel extends JPanel {

  /**
   * Sent as the source of every trial registration from this page.
   */
  static final String REGISTERED_VIA = "ide";

  private final JTextField firstName = new JTextField(20);
  private final JTextField lastName = new JTextField(20);
  private final JTextField email = new JTextField(30);
  private final JLabel status = new JLabel();

  public JRebelTrialOnlineActivationPanel(String initialEmail) {
    super(new GridLayout(0, 1, 0, 4));
    add(new JLabel("First name"));
    add(firstName);
    add(new JLabel("Last name"));
    add(lastName);
    add(new JLabel("E-mail"));
    add(email);
    add(status);
    // A null initial email shows as an empty field.
    email.setText(initialEmail == null ? "" : initialEmail);
  }

  public TrialRegistrationFormData getFormData() {
    // All fields are trimmed; this page does not check them, so empty values go through.
    return new TrialRegistrationFormData(firstName.getText().trim(), lastName.getText().trim(), email.getText().trim(), REGISTERED_VIA);
  }

  public void showStatus(String text) {
    status.setText(text);
  }
}
