/*
 * Connects the shared NPS survey scheduler to the IDE. It registers itself on construction and
 * reports the number of sync-enabled remote servers. It allows showing only while at least one
 * project frame is open. It shows the survey by wrapping it as a custom notification queued
 * through PopupManager, attached to a visible frame.
 */
package com.talnolio.javarebel.idea.plugin.notifications.nps;

import com.intellij.openapi.wm.WindowManager;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;

import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.nps.IdeNPSShower;
import org.zeroturnaround.jrebel.ide.common.nps.NPSListener;

public class NPSIdeaComponent implements IdeNPSShower.Controller {
  
  public NPSIdeaComponent() {
    IdeNPSShower.init(10000, this);
  }
  
  @Override
  public int getActiveRemoteServerCount() {
    return IdeRemoting.getInstance().getConfigurations().getSyncEnabledInstanceServers().size();
  }
  
  @Override
  public void doShow(NPSListener npsListener) {
    PopupManager.getInstance().create().setCustomNotification(
        new NPSNotificationWrapper(UiUtil.findVisibleFrame(), npsListener)).execute();
  }
  
  @Override
  public boolean canShow() {
    return WindowManager.getInstance().getAllProjectFrames().length > 0;
  }
  
}
