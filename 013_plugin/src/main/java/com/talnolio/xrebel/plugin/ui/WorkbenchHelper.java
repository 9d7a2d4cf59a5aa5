package com.talnolio.xrebel.plugin.ui;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Access to the running workbench from any thread.
 */
public final class WorkbenchHelper {

  private WorkbenchHelper() {
  }

  /**
   * Hands the runnable to the UI thread; it runs there later, so this can be called from any thread.
   */
  public static void runInUiThread(Runnable runnable) {
    // asyncExec returns at once. The runnable runs later on the UI thread, so its effects are not
    // yet visible when this method returns.
    PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
  }

  /**
   * The active page of the active workbench window (or of the first window when none is active); null when there
   * is no window or page. Call on the UI thread.
   */
  public static IWorkbenchPage getWorkbenchPage() {
    IWorkbench workbench = PlatformUI.getWorkbench();
    IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
    // getActiveWorkbenchWindow gives null off the UI thread or when no window is active. In that
    // case the first open window is used.
    if (window == null && workbench.getWorkbenchWindowCount() > 0) {
      window = workbench.getWorkbenchWindows()[0];
    }
    return window == null ? null : window.getActivePage();
  }
}
