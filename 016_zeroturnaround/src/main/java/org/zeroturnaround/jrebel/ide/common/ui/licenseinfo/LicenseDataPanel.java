package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * The licence part of the settings: the state of the licence, and while there is no valid licence
 * the IDE's ways to get one. {@link #refresh()} shows the watcher's last status.
 */
public abstract class LicenseDataPanel extends JPanel {

  /** Opens the activation when the user asks to change the licence. */
  public interface Controller {
    void openActivation();
  }

  private Controller controller;
  private final JLabel statusLabel = new JLabel();

  protected LicenseDataPanel() {
    super(new BorderLayout());
  }

  public void setController(Controller controller) {
    this.controller = controller;
    // Refreshing here makes the change button appear or go with the new controller.
    refresh();
  }

  public void refresh() {
    // The panel is rebuilt from scratch on each refresh, so repeated refreshes never stack
    // components.
    removeAll();
    LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();
    if (status.isLoading()) {
      statusLabel.setText("Checking the license...");
      add(statusLabel, BorderLayout.NORTH);
    } else if (status.isValid()) {
      statusLabel.setText(status.getLicenseInfo() != null && status.getLicenseInfo().isEvaluation()
          ? "The agent is activated (evaluation)." : "The agent is activated.");
      add(statusLabel, BorderLayout.NORTH);
      // Without a controller nothing could open the activation, so no change button is added.
      if (controller != null) {
        JButton change = new JButton("Change license");
        change.addActionListener(e -> controller.openActivation());
        add(change, BorderLayout.SOUTH);
      }
    } else {
      statusLabel.setText("The agent is not activated.");
      add(statusLabel, BorderLayout.NORTH);
      // The activation choices show when there is no failure, or when the IDE wants them even with
      // an activation pending; hasLicense is false because this branch has no valid licence.
      if (!status.isLoading() && (status.getFailure() == null || isShowActionWhenActivationPending(false))) {
        add(createNotActivatedModeContent(status), BorderLayout.CENTER);
      }
    }
    // Reapplied on every refresh so the label follows a theme change made since the last one.
    changeThemeColors();
    // Needed because components were removed and added after the panel may already be showing.
    revalidate();
    repaint();
  }

  protected abstract JPanel createNotActivatedModeContent(LicensingStatus status);

  /** Whether the activation choices are shown while an activation is still pending. */
  protected abstract boolean isShowActionWhenActivationPending(boolean hasLicense);

  protected abstract boolean isLightMode();

  protected abstract boolean isWorkOfflineComponentAvailable();

  /** Re-colours the panel for the current theme. */
  protected void changeThemeColors() {
    statusLabel.setForeground(isLightMode() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
  }

  public void dispose() {
    removeAll();
  }
}
