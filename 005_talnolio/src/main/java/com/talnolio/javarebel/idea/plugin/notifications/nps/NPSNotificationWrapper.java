/*
 * Adapts the shared NPS survey window to the IDE: it sits near the top-right of its parent frame,
 * uses the plugin's icons and IDE-scaled insets, and joins PopupManager's queue as a
 * CustomNotification. showNotification tells the NPS listener that the survey is shown, then makes
 * the window visible. On the first dispose it fires the close listeners, which lets the next
 * queued popup appear, and then reports either the chosen rating or a cancel to the NPS listener.
 */
package com.talnolio.javarebel.idea.plugin.notifications.nps;

import com.intellij.util.ui.JBInsets;
import com.talnolio.javarebel.idea.plugin.notifications.CustomNotification;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JFrame;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.nps.NPSListener;
import org.zeroturnaround.jrebel.ide.common.nps.NPSNotification;

public class NPSNotificationWrapper extends NPSNotification implements CustomNotification {
  
  private final List<CustomNotification.NotificationListener> listeners = new ArrayList<>();
  private final NPSListener npsListener;
  private final AtomicBoolean disposed = new AtomicBoolean();

  public NPSNotificationWrapper(JFrame frame, @NotNull NPSListener listener) {
    super(frame);
    npsListener = listener;
  }

  @Override
  public void relocateNotification() {
    Rectangle parentBounds = super.parent.getBounds();
    // The window's right edge sits 30 scaled pixels inside the parent's right edge: x = parent.x +
    // parent.width - own width - scaled 30, and its top is 50 scaled pixels below the parent's
    // top.
    int x = parentBounds.x + parentBounds.width - getSize().width - UiUtil.getScaledSize(30);
    int y = parentBounds.y + UiUtil.getScaledSize(50);
    setLocation(new Point(x, y));
  }
  
  @Override
  public Icon getIconForID(IconID id) {
    switch (id) {
      case CLOSE_VIEW_ECLIPSE:          return RebelImage.CLOSE_NPS_POPUP.getIcon();
      case JREBEL_WHITE_THEME_ICON:     return RebelImage.JREBEL_WHITE_30X30.getIcon();
    }
    // Any id other than the two above ends in an Error rather than a null icon.
    throw new Error("Unexpected Icon id : " + id);
  }
  
  @Override
  public void dispose() {
    super.dispose();
    // compareAndSet makes the close callbacks and the rating report run once, even when dispose is
    // called again; super.dispose still runs on every call.
    if (disposed.compareAndSet(false, true)) {
      for (CustomNotification.NotificationListener l : listeners) {
        l.onClose();
      }
      // A negative rating means nothing was chosen and is reported as a cancel; zero and above are
      // passed on as the selected score.
      int rating = getRating();
      if (rating < 0) {
        npsListener.onCancel();
      } else {
        npsListener.onSelected(rating);
      }
    }
  }

  @Override
  public void showNotification() {
    npsListener.onShow();
    setVisible(true);
  }
  
  @Override
  public void addListener(@NotNull CustomNotification.NotificationListener listener) {
    // Listeners are kept in the order they were added and are fired in that order when the window
    // is disposed.
    listeners.add(listener);
  }
  
  @Override
  protected Insets createInsets(int top, int left, int bottom, int right) {
    return new JBInsets(top, left, bottom, right);
  }

}
