/*
 * Dialog for adding or editing one remote server configuration, built around a
 * RemoteServerSettingsPanel. The Test Connection button copies the current input into a scratch
 * configuration and runs an asynchronous check. It stays disabled until the listener reports the
 * check as finished. OK validates against the server list from allServers and then closes inside a
 * write action. Callers read the edited values afterwards through copyChangesTo.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.Producer;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class RemoteServerSettingsDialog extends DialogWrapper {

  private final Producer<List<RemoteServerConfiguration>> allServers;
  private final RemoteServerConfiguration remoteServer;
  private final boolean isAdd;

  private Action testConnectionButtonAction;
  private RemoteServerSettingsPanel settingsPanel;

  public RemoteServerSettingsDialog(@NotNull Component parent,
                                    Producer<List<RemoteServerConfiguration>> allServers,
                                    RemoteServerConfiguration server,
                                    boolean isAdd) {
    super(parent, false);
    this.allServers = allServers;
    this.remoteServer = server;
    this.isAdd = isAdd;

    setTitle(isAdd ? "Add new server" : "Edit server");

    setResizable(false);
    // init builds the center panel and the button actions. It must come after the field
    // assignments because createCenterPanel reads remoteServer and isAdd.
    init();
  }

  @NotNull
  @Override
  protected Action[] createLeftSideActions() {
    testConnectionButtonAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // Clears any earlier test result before the new check.
        settingsPanel.setMessage(" ", true);
        if (!settingsPanel.isValidInput()) {
          // Input validation failed
          return;
        }
        // The check uses a fresh configuration, so unconfirmed edits never reach remoteServer.
        RemoteServerConfiguration config = new RemoteServerConfiguration();
        settingsPanel.copyChangesTo(config);
        // Disabling the button prevents overlapping checks; showTestConnectionStatus re-enables it
        // only once a callback reports finished.
        testConnectionButtonAction.setEnabled(false);
        InfoRequestUtil.Listener listener = (message, status, finished) -> showTestConnectionStatus(message, status,
            finished);
        InfoRequestUtil.checkConnection(IdeRemoting.getInstance(), remoteServer, config, listener);
      }
    };
    testConnectionButtonAction.putValue(Action.NAME, "Test Connection");
    return new Action[]{testConnectionButtonAction};
  }

  private void showTestConnectionStatus(final String message, final boolean status, final boolean finished) {
    // Listener callbacks are moved onto the Swing event dispatch thread before they touch the
    // panel and the action.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        settingsPanel.setMessage(message, status);
        if (finished) {
          testConnectionButtonAction.setEnabled(true);
        }
      }
    });
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    settingsPanel = new RemoteServerSettingsPanel(remoteServer, isAdd);
    return settingsPanel.getRootComponent();
  }

  /**
   * Relies on settingsPanel, which init in the constructor has already created.
   */
  public void copyChangesTo(RemoteServerConfiguration server) {
    settingsPanel.copyChangesTo(server);
  }

  @Override
  protected void doOKAction() {
    // Invalid input keeps the dialog open.
    if (!settingsPanel.isValid(allServers)) {
      return;
    }
    ApplicationManager.getApplication().runWriteAction(() -> RemoteServerSettingsDialog.super.doOKAction());
  }

  @NotNull
  protected Action[] createActions() {
    // The array order sets the button order: on macOS Cancel comes before OK, and on other systems
    // the reverse.
    if (SystemInfo.isMac) {
      return new Action[]{getCancelAction(), getOKAction()};
    } else {
      return new Action[]{getOKAction(), getCancelAction()};
    }
  }
}
