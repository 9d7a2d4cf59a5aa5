package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The licence page: an activation code, a licence file or a licence server (URL and e-mail).
 */
public class JRebelLicenseActivationPanel extends JPanel {

  public enum Mode {
    ACTIVATION_CODE, LICENSE_FILE, LICENSE_SERVER
  }

  /** What the page holds. */
  public static class Data {
    /**
     * Any field may be null; setData shows null text as empty.
     */
    private final Mode mode;
    private final String activationCodeText;
    private final File licenseFile;
    private final String licenseServerAddress;
    private final String email;

    public Data(Mode mode, String activationCodeText, File licenseFile, String licenseServerAddress, String email) {
      this.mode = mode;
      this.activationCodeText = activationCodeText;
      this.licenseFile = licenseFile;
      this.licenseServerAddress = licenseServerAddress;
      this.email = email;
    }

    public Mode getMode() {
      return mode;
    }

    public String getActivationCodeText() {
      return activationCodeText;
    }

    public File getLicenseFile() {
      return licenseFile;
    }

    public String getLicenseServerAddress() {
      return licenseServerAddress;
    }

    public String getEmail() {
      return email;
    }
  }

  private final JRadioButton codeMode = new JRadioButton("Activation code");
  private final JRadioButton fileMode = new JRadioButton("License file");
  private final JRadioButton serverMode = new JRadioButton("License server");
  private final JTextField code = new JTextField(30);
  private final JTextField file = new JTextField(30);
  private final JTextField serverAddress = new JTextField(30);
  private final JTextField email = new JTextField(30);
  private final JLabel status = new JLabel();

  public JRebelLicenseActivationPanel(Data initial) {
    super(new GridLayout(0, 1, 0, 4));
    // The group keeps at most one mode selected.
    ButtonGroup group = new ButtonGroup();
    group.add(codeMode);
    group.add(fileMode);
    group.add(serverMode);
    add(codeMode);
    add(code);
    add(fileMode);
    add(file);
    add(serverMode);
    add(new JLabel("License server URL"));
    add(serverAddress);
    add(new JLabel("E-mail"));
    add(email);
    add(status);
    setData(initial);
  }

  public void setData(Data data) {
    // Null data or a null mode falls back to activation code. With null data, the text fields keep
    // what they hold.
    Mode mode = data == null || data.getMode() == null ? Mode.ACTIVATION_CODE : data.getMode();
    codeMode.setSelected(mode == Mode.ACTIVATION_CODE);
    fileMode.setSelected(mode == Mode.LICENSE_FILE);
    serverMode.setSelected(mode == Mode.LICENSE_SERVER);
    if (data != null) {
      code.setText(nullToEmpty(data.getActivationCodeText()));
      file.setText(data.getLicenseFile() == null ? "" : data.getLicenseFile().getPath());
      serverAddress.setText(nullToEmpty(data.getLicenseServerAddress()));
      email.setText(nullToEmpty(data.getEmail()));
    }
  }

  public Data getData() {
    // If no mode is selected, this reports ACTIVATION_CODE.
    Mode mode = fileMode.isSelected() ? Mode.LICENSE_FILE : serverMode.isSelected() ? Mode.LICENSE_SERVER : Mode.ACTIVATION_CODE;
    String path = file.getText().trim();
    // Empty text comes back as "" for code, server and email, but as a null file.
    return new Data(mode, code.getText().trim(), path.isEmpty() ? null : new File(path), serverAddress.getText().trim(), email.getText().trim());
  }

  /** Shows the outcome of an activation under the fields. */
  public void showStatus(String text) {
    status.setText(text);
  }

  public String getStatusText() {
    return status.getText();
  }

  private static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }
}
