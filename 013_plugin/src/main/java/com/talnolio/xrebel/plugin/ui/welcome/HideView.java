package com.talnolio.xrebel.plugin.ui.welcome;

import com.talnolio.xrebel.plugin.ui.WorkbenchHelper;

import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Runnable that closes a view by id if it is open; a null page makes it do nothing.
 */
class HideView implements Runnable {

  private final String viewId;

  HideView(String viewId) {
    this.viewId = viewId;
  }

  /**
   * This needs the UI thread, as getWorkbenchPage does. If the view is not open, the page is left
   * unchanged.
   */
  public final void run() {
    final IWorkbenchPage page = WorkbenchHelper.getWorkbenchPage();
    if (page != null) {
      IViewReference viewRef = page.findViewReference(viewId);
      if (viewRef != null) {
        page.hideView(viewRef);
      }
    }
  }
}
