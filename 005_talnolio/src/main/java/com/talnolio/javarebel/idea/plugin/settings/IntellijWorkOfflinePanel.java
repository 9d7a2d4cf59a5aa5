/*
 * Adapts the shared license-server offline panel to IntelliJ, removing its vertical indent and
 * recolouring it whenever the IDE look-and-feel changes. The theme subscription belongs to a
 * private Disposable that dispose releases before the base class cleanup.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBusConnection;

import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;
import org.zeroturnaround.jrebel.ide.common.ui.offline.WorkOfflineUIDelegate;

public class IntellijWorkOfflinePanel extends LicServerPanel {

  private static final long serialVersionUID = 1L;
  private final Disposable disposable = Disposer.newDisposable();

  public IntellijWorkOfflinePanel(WorkOfflineUIDelegate delegate) {
    super(delegate);
    MessageBusConnection busConnection = ApplicationManager.getApplication().getMessageBus().connect(disposable);
    // The connection is bound to the disposable, so the listener stops once dispose runs.
    busConnection.subscribe(LafManagerListener.TOPIC, source -> changeThemeColors());
  }

  @Override
  protected int getVerticalIndent() {
    return 0;
  }

  @Override
  public void dispose() {
    disposable.dispose();
    super.dispose();
  }
}
