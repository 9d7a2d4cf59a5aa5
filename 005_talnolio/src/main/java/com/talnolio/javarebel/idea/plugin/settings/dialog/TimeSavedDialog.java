/*
 * Wraps a platform DialogWrapper around a factory object that supplies both the content panel and
 * what happens on Save. The constructor sets button labels, title, size and modality, and sets the
 * window icon only when not headless. It then calls init(), which builds the dialog from
 * createCenterPanel and createActions. Pressing Save runs the factory's action first and then lets
 * the superclass close the dialog. On macOS the buttons are placed cancel-first.
 */
package com.talnolio.javarebel.idea.plugin.settings.dialog;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.SystemInfo;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.util.IntellijTimeSavedDialogFactory;

import javax.swing.Action;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.ui.timesaved.TimeSavedDialogFactory;

/**
 * Small adaptor to DialogWrapper showing the JRebel time savings.
 */
public class TimeSavedDialog extends DialogWrapper {

  /**
   * One object provides both the panel and the save action, so the content shown and what Save
   * does stay paired.
   */
  private final TimeSavedDialogFactory dialogFactory = new IntellijTimeSavedDialogFactory();

  public TimeSavedDialog(@Nullable Project project) {
    super(project);
    setOKButtonText("Save");
    setCancelButtonText("Cancel");
    setTitle("JRebel time savings");
    setResizable(false);
    setModal(true);
    setUndecorated(false);
    // The window is touched only outside a headless environment, because headless runs have no
    // on-screen window to give an icon.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
      getWindow().setIconImage(RebelImage.PYRAMID_JR.getImage());
    }

    // init() must follow the settings above, because it is the DialogWrapper step that builds the
    // UI and calls createCenterPanel and createActions.
    init();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return dialogFactory.createCenterPanel();
  }

  @Override
  protected void doOKAction() {
    // The factory's action runs before super.doOKAction closes the dialog. If it throws, the
    // superclass call is skipped and the dialog stays open.
    dialogFactory.okAction().run();
    super.doOKAction();
  }

  @NotNull
  // swap ok/cancel button order on Mac
  protected Action[] createActions() {
    Action okAction = getOKAction();
    Action cancelAction = getCancelAction();
    if (SystemInfo.isMac) {
      return new Action[]{cancelAction, okAction};
    } else {
      return new Action[]{okAction, cancelAction};
    }
  }
}
