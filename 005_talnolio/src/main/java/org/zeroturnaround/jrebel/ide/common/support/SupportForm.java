package org.zeroturnaround.jrebel.ide.common.support;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The support ticket form: email, description, the log files that are attached (with how to raise
 * the agent's log level) and a link to the advanced settings. It can be sent once both fields
 * are filled in and the email looks like one.
 */
public class SupportForm extends JPanel {

  /** What the form asks of its dialog. */
  public interface FormValueChangeListener {

    void closeWindowWithCancel();

    void openAdvancedSettings();
  }

  private final SupportFormInfoProvider infoProvider;
  private final JTextField email = new JTextField(30);
  private final JTextArea comment = new JTextArea(8, 40);
  private final JLabel problem = new JLabel();

  public SupportForm(SupportFormInfoProvider infoProvider, FormValueChangeListener listener) {
    super(new BorderLayout());
    this.infoProvider = infoProvider;
    // Restores what was stored from the last form.
    email.setText(infoProvider.getStoredEmail());
    comment.setText(infoProvider.getStoredComment());
    JPanel fields = new JPanel(new GridLayout(0, 1));
    fields.add(new JLabel("Email:"));
    fields.add(email);
    fields.add(new JLabel("Describe the problem:"));
    add(fields, BorderLayout.NORTH);
    add(new JScrollPane(comment), BorderLayout.CENTER);
    JPanel bottom = new JPanel(new GridLayout(0, 1));
    // This count is taken once at construction, while getData asks the provider for the log files
    // again.
    JLabel logs = new JLabel("Attached: " + infoProvider.getLogFiles().size() + " log file(s)");
    logs.setToolTipText(infoProvider.getTooltipHowToChangeLogLevel());
    bottom.add(logs);
    JButton advanced = new JButton("Change the agent's log level...");
    advanced.addActionListener(e -> listener.openAdvancedSettings());
    bottom.add(advanced);
    problem.setVisible(false);
    bottom.add(problem);
    add(bottom, BorderLayout.SOUTH);
  }

  public boolean canSend() {
    return problemText() == null;
  }

  /** Shows why the form cannot be sent. */
  public void triggerInvalidOkPressed() {
    problem.setText(problemText());
    // A null problem text hides the label.
    problem.setVisible(problem.getText() != null);
  }

  public SupportFormData getData() {
    // Values are trimmed, and the log files are looked up again at this call.
    return new SupportFormData(email.getText().trim(), comment.getText().trim(), infoProvider.getLogFiles());
  }

  private String problemText() {
    String mail = email.getText().trim();
    // The only email check is that it is not empty and contains "@"; "a@" passes.
    if (mail.isEmpty() || !mail.contains("@")) {
      return "Enter your email address.";
    }
    if (comment.getText().trim().isEmpty()) {
      return "Describe the problem.";
    }
    return null;
  }
}
