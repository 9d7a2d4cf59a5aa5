/*
 * Static entry points that hand a new ShowView or HideView, built for the welcome view's ID, to
 * WorkbenchHelper.runInUiThread.
 */
package com.talnolio.xrebel.plugin.ui.welcome;

import com.talnolio.xrebel.plugin.ui.WorkbenchHelper;

public final class WelcomeManager {

  private WelcomeManager() {
  }

  public static void show() {
    WorkbenchHelper.runInUiThread(new ShowView(WelcomeView.ID));
  }

  public static void hide() {
    WorkbenchHelper.runInUiThread(new HideView(WelcomeView.ID));
  }
}
