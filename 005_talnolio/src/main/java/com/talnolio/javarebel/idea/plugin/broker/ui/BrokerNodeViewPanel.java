/*
 * Shows one broker as a panel with a trust-certificate button row on top and a read-only console
 * below. The button appears only while the broker reports an untrusted certificate that is not yet
 * in its session set. Pressing it shows the certificate and, on confirmation, adds it to that set.
 * Callers refresh the button through updateCertVisibility and write output through the console
 * view.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui;

import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.components.JBPanel;
import com.talnolio.broker.agent.util.SslUtil;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Broker;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class BrokerNodeViewPanel extends JBPanel<BrokerNodeViewPanel> {

  private final Project project;

  private final ConsoleView consoleView;
  private final JPanel buttonPanel;
  private final Broker broker;
  private final JButton whitelistCert;

  public BrokerNodeViewPanel(Project project, Broker broker) {
    this.project = project;
    this.broker = broker;
    this.setLayout(new BorderLayout());

    buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    whitelistCert = createTrustCertButton();
    // Must come after the button is created, because it reads the whitelistCert field. The button
    // starts hidden and stays hidden when no untrusted certificate is set.
    updateCertVisibility();
    buttonPanel.add(Box.createHorizontalStrut(5));
    buttonPanel.add(whitelistCert);
    buttonPanel.add(Box.createHorizontalGlue());

    add(buttonPanel, BorderLayout.NORTH);

    var consoleBuilder = TextConsoleBuilderFactory.getInstance().createBuilder(project);
    // Viewer mode makes the console read-only for the user.
    consoleBuilder.setViewer(true);
    consoleView = consoleBuilder.getConsole();
    add(consoleView.getComponent(), BorderLayout.CENTER);
  }

  @NotNull
  private JButton createTrustCertButton() {
    var button = new JButton("Trust certificate");
    button.addActionListener(e -> {
      var cert = broker.untrustedCertificate;
      if (cert != null) {
        var sb = new StringBuilder();
        sb.append("Subject: " + SslUtil.getSubject(cert)).append("\n");
        sb.append("Issuer: " + SslUtil.getIssuer(cert)).append("\n");
        sb.append("Fingerprint: " + SslUtil.getFingerprint(cert));

        int result = Messages.showYesNoDialog(project, sb.toString(), "Trust certificate in current session?", Messages.getQuestionIcon());
        if (result == Messages.OK) {
          // The certificate shown in the dialog is the one added, since the field may have changed
          // while the dialog was open.
          if (broker.untrustedCertificate != null) {
            broker.getSessionCertificates().add(cert);
          }
        }
      }
      // Runs whether the dialog was confirmed, declined or never shown, so an accepted certificate
      // hides the button at once.
      updateCertVisibility();
    });
    button.setVisible(false);
    return button;
  }

  public ConsoleView getConsoleView() {
    return consoleView;
  }

  public void updateCertVisibility() {
    // A null untrusted certificate leaves the button's visibility unchanged, so a button shown
    // earlier stays shown.
    if (broker.untrustedCertificate != null) {
      whitelistCert.setVisible(!broker.getSessionCertificates().contains(broker.untrustedCertificate));
    }
  }

}
