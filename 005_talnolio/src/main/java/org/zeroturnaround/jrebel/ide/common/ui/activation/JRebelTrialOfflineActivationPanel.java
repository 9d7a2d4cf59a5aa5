package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The offline page: an activation key the user received by other means, pasted as text.
 */
public class JRebelTrialOfflineActivationPanel extends JPanel {

  private final JTextArea key = new JTextArea(6, 40);
  private final JLabel status = new JLabel();

  public JRebelTrialOfflineActivationPanel() {
    super(new BorderLayout(0, 4));
    add(new JLabel("Paste the activation key"), BorderLayout.NORTH);
    add(key, BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);
  }

  public String getText() {
    // Trimmed, so blank lines and spaces around a pasted key are dropped.
    return key.getText().trim();
  }

  public void showStatus(String text) {
    status.setText(text);
  }
}
