/*
 * Runs a computation under a modal, non-cancellable IDE progress dialog and blocks the calling
 * thread until it ends, returning its result or rethrowing its exception, whichever thread it is
 * called from.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

public class ProgressUtil {

  public static <T> T runWithProgressAndBlock(final ThrowableComputable<T, Exception> task, final String name, final Project project) throws Exception {
    if (SwingUtilities.isEventDispatchThread()) {
      // On the event dispatch thread the dialog runs directly; the false argument makes the
      // progress non-cancellable.
      return ProgressManager.getInstance().runProcessWithProgressSynchronously(task, name, false, project);
    }
    else {
      final AtomicReference<T> tmpResult = new AtomicReference<T>();
      final AtomicReference<Exception> tmpException = new AtomicReference<Exception>();
      final AtomicBoolean inProgress = new AtomicBoolean(true);
      // Off the event dispatch thread, the same call is posted to that thread, and its result or
      // exception comes back through the atomic references.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          try {
            tmpResult.set(ProgressManager.getInstance().runProcessWithProgressSynchronously(task, name, false, project));
          }
          catch (Exception e) {
            tmpException.set(e);
          }
          finally {
            // The flag is cleared in finally even when the task throws; without this the waiting
            // loop below would never end.
            inProgress.set(false);
          }
        }
      });

      // Polls every 100 ms. An interrupt ends the wait: during sleep it throws
      // InterruptedException, and before a check the loop exits and returns whatever result is set
      // so far, possibly null.
      while (!Thread.currentThread().isInterrupted() && inProgress.get()) {
        Thread.sleep(100);
      }

      if (tmpException.get() != null) {
        // An exception from the task is rethrown on the calling thread as the same object.
        throw tmpException.get();
      }

      return tmpResult.get();
    }
  }
}
