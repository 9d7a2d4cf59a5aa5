/*
 * Wraps the shared JRebel activation UI in an IDE-modal DialogWrapper. The constructor builds an
 * ActivationPanelButtonManager, wraps its primary, close and secondary buttons as dialog actions,
 * and hands a tabbed pane plus the last licensing status from Watcher to a TabsController, which
 * fills the tabs and switches pages. DialogWrapper then takes the pane as its center panel and the
 * wrappers' own buttons as its buttons. On dispose, registered listeners are notified before the
 * dialog is torn down.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButton;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButtonManager;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelActivationDialog;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LiveTrialInfo;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

public class IdeaJRebelActivationDialog extends DialogWrapper {

  private static final String TITLE_LABEL = "Activate JRebel";
  private static final Log log = Log.getInstance(IdeaJRebelActivationDialog.class);

  private final ButtonActionWrapper primaryWrapper;
  private final ButtonActionWrapper closeWrapper;
  private final ButtonActionWrapper secondaryWrapper;
  private final JTabbedPane tabbedPanel;
  private final TabsController tabsController;
  private final List<ActionListener> disposeListeners = new ArrayList<ActionListener>(1);

  public IdeaJRebelActivationDialog(@Nullable Project project,
                                    @Nullable Component parentComponent,
                                    @NotNull JRebelActivationDialog.Controller controller,
                                    TabsController.Page pageToOpen) {
    // showingOrNull keeps a hidden parent component from being passed to DialogWrapper; IDE
    // modality applies the dialog across the whole IDE.
    super(project, showingOrNull(parentComponent), true, IdeModalityType.IDE);
    ActivationPanelButtonManager buttonManager = new ActivationPanelButtonManager();
    this.primaryWrapper = new ButtonActionWrapper(buttonManager.primaryButton);
    this.closeWrapper = new ButtonActionWrapper(buttonManager.closeButton);
    this.secondaryWrapper = new ButtonActionWrapper(buttonManager.secondaryButton);
    this.tabbedPanel = new JBTabbedPane();
    this.tabsController = new TabsController(tabbedPanel, buttonManager, controller, Watcher.getInstance().getLastLicensingStatus(),
            LiveTrialInfo.createTrialInfo(), pageToOpen);
    setTitle(TITLE_LABEL);
    setResizable(false);
    // init must come last, because it asks createCenterPanel and createActions for the pane and
    // wrappers, which are only assigned above.
    super.init();
  }

  @Nullable
  private static Component showingOrNull(@Nullable Component parentComponent) {
    return parentComponent != null && parentComponent.isShowing() ? parentComponent : null;
  }

  /**
   * Listeners run in registration order when the dialog is disposed, each receiving an ActionEvent
   * whose command is "dispose".
   */
  public void addDisposeListener(ActionListener fromBackground) {
    disposeListeners.add(fromBackground);
  }

  @Override
  @Nullable
  protected JComponent createCenterPanel() {
    return tabbedPanel;
  }

  @Override
  public void dispose() {
    // An exception from the listeners is logged and does not stop super.dispose.
    try {
      runDisposeListeners();
    } catch (Exception e) {
      log.error(e);
    }
    super.dispose();
  }

  private void runDisposeListeners() {
    ActionEvent e = new ActionEvent(this, 0, "dispose");
    for (ActionListener disposeListener : disposeListeners) {
      // Each listener is guarded separately, so one failure does not skip the rest.
      try {
        disposeListener.actionPerformed(e);
      } catch (Exception ee) {
        log.error(ee);
      }
    }
  }

  public void showDialog() {
    show();
  }

  public void setActivationLicensingStatus(LicensingStatus licensingStatus) {
    tabsController.setActivationLicenseStatus(licensingStatus);
  }

  @Override
  protected JButton createJButtonForAction(final Action action) {

    // Wrapper actions display the very ActivationPanelButton objects that the button manager
    // created; any other action gets the default button.
    if (action instanceof ButtonActionWrapper) {
      return ((ButtonActionWrapper)action).button;
    } else {
      return super.createJButtonForAction(action);
    }

  }

  @Override
  @NotNull
  protected Action[] createActions() {
    // Only these three actions are shown; none of the default OK or Cancel actions is included.
    final Action[] actions = new Action[]{secondaryWrapper, closeWrapper, primaryWrapper};
    return actions;
  }

  /**
   * Adapts an ActivationPanelButton to a DialogWrapper action: the button name becomes the action
   * label, a null name gives an empty label, and triggering the action replays the event to every
   * listener on the button.
   */
  private class ButtonActionWrapper extends DialogWrapperAction {

    public ActivationPanelButton button;

    private ButtonActionWrapper(ActivationPanelButton button) {
      super(button.getName() != null ? button.getName() : "");
      this.button = button;
    }

    @Override
    protected void doAction(ActionEvent e) {

      for (final ActionListener actionListener : button.getActionListeners()) {
        actionListener.actionPerformed(e);
      }

    }

  }

    /**
     * Only teamEval and individualTrial switch pages; any other page is logged as a warning and
     * the current page stays.
     */
    public void switchToPage(TabsController.Page pageToOpen) {
        switch (pageToOpen) {
            case teamEval:
                this.tabsController.switchToTeamEvalPanel();
                break;
            case individualTrial:
                this.tabsController.switchToIndividualTrialPanel();
                break;
            default:
                log.warn("Incorrect page: ", pageToOpen);
        }
    }

}
