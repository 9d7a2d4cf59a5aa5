/*
 * Tracks where the guide panel is displayed and reports opens and closes to the guide messenger.
 * On each ancestor change it records whether the ancestor is a dialog or a frame (detached mode)
 * and refreshes the panel. On model updates it refreshes the panels and, in detached mode, grows
 * the window by the height the content gained. The fields are reset and set on the Swing thread.
 */
package com.talnolio.javarebel.idea.plugin.guide.actions;

import com.intellij.ui.AncestorListenerAdapter;
import com.talnolio.javarebel.idea.plugin.guide.ui.InstallGuideWindow;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;

import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

class ToolWindowListener extends AncestorListenerAdapter implements GuideModel.Listener {
  private final InstallGuideWindow content;
  /**
   * JDialog and JFrame are unrelated classes, so at most one of these is set at a time.
   */
  private JDialog dialog;
  private JFrame frame;

  ToolWindowListener(InstallGuideWindow content) {
    this.content = content;
  }

  @Override
  public void ancestorAdded(AncestorEvent event) {
    // Deferred to the Swing thread. The messenger calls below run immediately on the caller's
    // thread, before the refresh.
    SwingUtilities.invokeLater(() -> {
      Container ancestor = event.getAncestor();
      // Cleared first, so moving back into a docked window leaves frame mode.
      frame = null;
      dialog = null;
      OpenInstallGuideToolWindowAction.log.debug("Guide ancestor changed: {}", ancestor);
      if (ancestor instanceof JDialog) {
        dialog = (JDialog) ancestor;
      }
      if (ancestor instanceof JFrame) {
        frame = (JFrame) ancestor;
      }
      dataUpdated(false);
    });
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    // Each ancestorAdded increments the count and each ancestorRemoved decrements it, so the two
    // stay balanced.
    messenger.incrementOpenCount();
    messenger.guideOpened();
    messenger.setGuideState(SetupGuideMessenger.OverallState.SHOWN);
  }

  @Override
  public void dataUpdated(boolean requestSuccessPanel) {
    SwingUtils.safeSwingOperation(() -> {
      // Height is captured before the refresh so the growth can be measured afterward.
      int currentHeight = content.getHeight();
      content.refreshPanels(requestSuccessPanel);
      if (isFrameMode()) {
        // grow the detached dialog/frame to fit the refreshed content
        content.validate();
        // validate has laid out the refreshed panels, so the preferred size reflects them. For
        // example, a panel 400 high preferring 520 gives a dHeight of 120.
        int desiredHeight = content.getPreferredSize().height;
        int dHeight = desiredHeight - currentHeight;
        stretchHeight(dHeight);
      }
    });
  }

  private boolean isFrameMode() {
    return dialog != null || frame != null;
  }

  private void stretchHeight(int dHeight) {
    // A zero or negative difference does nothing, so the window never shrinks when content gets
    // shorter.
    if (dHeight <= 0) {
      return;
    }
    if (dialog != null) {
      Dimension size = dialog.getSize();
      dialog.setSize(size.width, size.height + dHeight);
    }
    if (frame != null) {
      Dimension size = frame.getSize();
      frame.setSize(size.width, size.height + dHeight);
    }
  }

  @Override
  public void ancestorRemoved(AncestorEvent event) {
    // Mirrors ancestorAdded: reports the close and lowers the open count.
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    messenger.guideClosed();
    messenger.decrementOpenCount();
    messenger.setGuideState(SetupGuideMessenger.OverallState.CLOSED);
  }
}
