/*
 * Opens a workbench view by its id: run gets the current page, shows and activates the view, and
 * then puts it back into the restored state. Nothing happens when no page is available. A view
 * that fails to initialize is only logged.
 */
package com.talnolio.xrebel.plugin.ui.welcome;

import com.talnolio.eclipse.launcher.logging.Logger;
import com.talnolio.eclipse.launcher.logging.LoggerFactory;
import com.talnolio.xrebel.plugin.ui.WorkbenchHelper;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

class ShowView implements Runnable {

  private static final Logger log = LoggerFactory.getInstance(ShowView.class);

  private final String viewId;

  ShowView(String viewId) {
    this.viewId = viewId;
  }

  public final void run() {
    final IWorkbenchPage page = WorkbenchHelper.getWorkbenchPage();
    if (page != null) {
      try {
        IViewPart view = page.showView(viewId);
        page.activate(view);

        // make sure the shown view is neither minimized nor maximized
        final IViewReference viewRef = page.findViewReference(viewId);
        // This runs only after showView, so the reference can be found by then; a null reference
        // is ignored.
        resizeViewToNormal(viewRef);
      } catch (PartInitException e) {
        log.error(e);
      }
    }
  }

  private static void resizeViewToNormal(final IViewReference viewRef) {
    if (viewRef == null) {
      return;
    }
    IWorkbenchPage page = viewRef.getPage();
    if (page.getPartState(viewRef) != IWorkbenchPage.STATE_RESTORED) {
      page.setPartState(viewRef, IWorkbenchPage.STATE_RESTORED);
    }
  }

}
