/*
 * Builds the license-info panel shown when JRebel is not activated, offering a free trial and a
 * commercial license activation as two stacked options. It also recolours itself whenever the IDE
 * look-and-feel changes. The theme subscription is tied to a private Disposable that dispose
 * releases before the base class cleans up.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.JBColor;
import com.intellij.util.messages.MessageBusConnection;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;

public class IntellijLicenseDataPanel extends LicenseDataPanel {

  private static final long serialVersionUID = 1L;
  /**
   * Uses the theme's named info-foreground colour when present, otherwise falls back to the given
   * light and dark pair.
   */
  private static final JBColor DESC_FG_COLOR = JBColor.namedColor("Component.infoForeground",
                                                                  new JBColor(0x818594, 0x6F737A));

  /**
   * Owns the message-bus connection, so disposing it ends the look-and-feel subscription.
   */
  private final Disposable disposable = Disposer.newDisposable();

  public IntellijLicenseDataPanel() {
    MessageBusConnection busConnection = ApplicationManager.getApplication().getMessageBus().connect(disposable);
    // Each theme switch reruns changeThemeColors so colours follow the new light or dark scheme.
    busConnection.subscribe(LafManagerListener.TOPIC, source -> changeThemeColors());
  }

  @Override
  protected JPanel createNotActivatedModeContent(LicensingStatus status) {
    JPanel panel = new JPanel();
    // PAGE_AXIS stacks every added child vertically, in the order it is added.
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

    // The trial button opens the activation dialog on the individual trial page, with the clicked
    // button as parent component.
    addLicensingOptionFields(panel, "Free Trial", "Start your 14-day free trial, no credit card required.",
                             "Start trial", e -> ActivationDialogController.showDialog(null, sourceComponent(e),
                                                                                       TabsController.Page.individualTrial));

    JLabel or = new JLabel("OR");
    // An 8-pixel rigid area above and below the bold "OR" label separates the two licensing
    // options.
    panel.add(Box.createRigidArea(new Dimension(0, 8)));
    panel.add(or);

    or.setFont(or.getFont().deriveFont(Font.BOLD));
    panel.add(Box.createRigidArea(new Dimension(0, 8)));

    addLicensingOptionFields(panel, "Commercial license", "Sign in using the credentials provided by your administrator.",
                             "Activate license", e -> ActivateAction.open(null, sourceComponent(e), TabsController.Page.teamEval));

    return panel;
  }

  @Nullable
  private static Component sourceComponent(ActionEvent e) {
    // Returns null when the event source is not an AWT Component, so the dialog then has no parent
    // component.
    return e.getSource() instanceof Component ? (Component)e.getSource() : null;
  }

  /**
   * Adds one option as a bold title, a dimmed description, a 6-pixel gap, the button and a
   * trailing 6-pixel gap, then attaches the listener to the button.
   */
  private void addLicensingOptionFields(JPanel panel, String title, String description, String buttonLabel, ActionListener listener) {

    JLabel titleLabel = new JLabel(title);
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    panel.add(titleLabel);

    JLabel descriptionLabel = new JLabel(description);
    descriptionLabel.setForeground(DESC_FG_COLOR);
    panel.add(descriptionLabel);

    JButton optionLaunchButton = new JButton(buttonLabel);
    panel.add(Box.createRigidArea(new Dimension(0, 6)));
    panel.add(optionLaunchButton);

    panel.add(Box.createRigidArea(new Dimension(0, 6)));

    optionLaunchButton.addActionListener(listener);
  }

  @Override
  protected boolean isShowActionWhenActivationPending(boolean hasLicense) {
    // Always false, so no action is offered while an activation is still pending, whatever
    // hasLicense is.
    return false;
  }

  @Override
  protected boolean isLightMode() {
    // Light mode follows JBColor.isBright, meaning the current IDE theme.
    return JBColor.isBright();
  }

  @Override
  protected boolean isWorkOfflineComponentAvailable() {
    // Always false, so this panel never offers the work-offline component.
    return false;
  }

  @Override
  public void dispose() {
    Disposer.dispose(disposable);
    super.dispose();
  }
}
