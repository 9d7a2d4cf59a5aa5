package org.zeroturnaround.jrebel.ide.common.ui.offline;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.licensing.Watcher;

/**
 * The work-offline part of the settings for a licence from a licence server; it tells its
 * delegate the licence status so the delegate shows it only for such licences.
 */
public abstract class LicServerPanel extends JPanel {

  private final WorkOfflineUIDelegate delegate;
  private final JLabel description = new JLabel(
      "<html>Your license comes from a license server. To work without a connection to it, "
          + "go offline while you are still connected.</html>");

  protected LicServerPanel(WorkOfflineUIDelegate delegate) {
    this.delegate = delegate;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    // getVerticalIndent is called from the constructor, so an override must not rely on subclass
    // fields, which are not yet set.
    setBorder(BorderFactory.createEmptyBorder(getVerticalIndent(), 0, getVerticalIndent(), 0));
    add(description);
    changeThemeColors();
    // Tells the delegate the current status once at construction, so it can decide at once whether
    // to show this part.
    delegate.licensingStatusChanged(Watcher.getInstance().getLastLicensingStatus());
  }

  protected int getVerticalIndent() {
    return 10;
  }

  protected void changeThemeColors() {
    description.setForeground(Color.GRAY);
  }

  public void dispose() {
    removeAll();
  }
}
