package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.util.Producer;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.awt.Color;
import java.awt.GridLayout;
import java.net.URI;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The fields of one remote server: name, URL (http or https), whether it is synchronized, whether
 * files missing in the IDE are deleted on it, the server password and HTTP basic authentication.
 */
public class RemoteServerSettingsPanel {

  private final RemoteServerConfiguration server;
  private final JPanel root = new JPanel(new GridLayout(0, 1, 0, 4));
  private final JTextField name = new JTextField(30);
  private final JTextField url = new JTextField(30);
  private final JCheckBox syncEnabled = new JCheckBox("Synchronize with this server");
  private final JCheckBox deleteFiles = new JCheckBox("Delete files on the server that are not in the IDE");
  private final JCheckBox useServerAuthentication = new JCheckBox("Server password");
  private final JPasswordField serverPassword = new JPasswordField(20);
  private final JCheckBox useHttpBasicAuthentication = new JCheckBox("HTTP basic authentication");
  private final JTextField httpUser = new JTextField(20);
  private final JPasswordField httpPassword = new JPasswordField(20);
  private final JLabel message = new JLabel(" ");

  /**
   * isAdd: a new server starts with synchronization checked, whatever its stored flag says.
   */
  public RemoteServerSettingsPanel(RemoteServerConfiguration server, boolean isAdd) {
    this.server = server;
    root.add(new JLabel("Name"));
    root.add(name);
    root.add(new JLabel("Server URL"));
    root.add(url);
    root.add(syncEnabled);
    root.add(deleteFiles);
    root.add(useServerAuthentication);
    root.add(serverPassword);
    root.add(useHttpBasicAuthentication);
    root.add(new JLabel("User"));
    root.add(httpUser);
    root.add(new JLabel("Password"));
    root.add(httpPassword);
    root.add(message);
    // A null name or URL is shown as an empty field.
    name.setText(server.getName() == null ? "" : server.getName());
    url.setText(server.getUrl() == null ? "" : server.getUrl().toString());
    syncEnabled.setSelected(isAdd || server.isSyncEnabled());
    deleteFiles.setSelected(server.isDeleteFilesOnServer());
    useServerAuthentication.setSelected(server.isUseServerAuthentication());
    serverPassword.setText(server.getServerAuthenticationPassword());
    useHttpBasicAuthentication.setSelected(server.isUseHttpBasicAuthentication());
    httpUser.setText(server.getHttpBasicAuthenticationUser());
    httpPassword.setText(server.getHttpBasicAuthenticationPassword());
  }

  public JComponent getRootComponent() {
    return root;
  }

  /** status true: a success or neutral text; false: an error. */
  public void setMessage(String text, boolean status) {
    message.setText(text);
    message.setForeground(status ? null : Color.RED);
  }

  /** The URL must be an http(s) URL with a host; an error is shown otherwise. */
  public boolean isValidInput() {
    // A URL that parseUrl rejects returns null and shows the error in the panel.
    if (RemoteServerConfiguration.parseUrl(url.getText()) == null) {
      setMessage("Enter an http:// or https:// server URL", false);
      return false;
    }
    return true;
  }

  /** Valid input whose URL no other server has. */
  public boolean isValid(Producer<List<RemoteServerConfiguration>> allServers) {
    if (!isValidInput()) {
      return false;
    }
    // Parsed again. The result is not null here because isValidInput has passed.
    URI entered = RemoteServerConfiguration.parseUrl(url.getText());
    for (RemoteServerConfiguration other : allServers.produce()) {
      if (other != server && entered.equals(other.getUrl())) {
        setMessage("A server with this URL already exists", false);
        return false;
      }
    }
    return true;
  }

  public void copyChangesTo(RemoteServerConfiguration target) {
    // A blank or all-space name is stored as null.
    String n = name.getText().trim();
    target.setName(n.isEmpty() ? null : n);
    // The text is parsed again. If it does not parse, a null URL is copied, so run isValid first.
    target.setUrl(RemoteServerConfiguration.parseUrl(url.getText()));
    target.setSyncEnabled(syncEnabled.isSelected());
    target.setDeleteFilesOnServer(deleteFiles.isSelected());
    target.setUseServerAuthentication(useServerAuthentication.isSelected());
    // The passwords are copied out of the fields' char arrays. An empty field gives an empty
    // string.
    target.setServerAuthenticationPassword(new String(serverPassword.getPassword()));
    target.setUseHttpBasicAuthentication(useHttpBasicAuthentication.isSelected());
    // The user name is copied as typed, without trimming.
    target.setHttpBasicAuthenticationUser(httpUser.getText());
    target.setHttpBasicAuthenticationPassword(new String(httpPassword.getPassword()));
  }
}
