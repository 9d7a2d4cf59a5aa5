/*
 * Implements the client's ProgressMonitor on top of IDE modal progress for one project. Each
 * long-running subtask runs through ProgressUtil in a blocking progress dialog and receives a
 * ProgressIndicatorAdapter wrapping that dialog's indicator. Nested text and cancellation
 * therefore go through the adapter, while this outer monitor ignores text and completion and
 * always reports not cancelled.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class OuterProgressMonitor implements ProgressMonitor {

  private final Project project;

  public OuterProgressMonitor(Project project) {
    this.project = project;
  }

  @Override
  public void subTask(String text) {
    // Do nothing
  }

  @Override
  public <T> T syncExecLongRunningSubTask(final String name, final Task<T, Exception> subTask) throws Exception {
    return ProgressUtil.runWithProgressAndBlock(new ThrowableComputable<T, Exception>() {
      @Override
      public T compute() throws Exception {
        // Inside runProcessWithProgressSynchronously, the indicator current for this thread is the
        // one belonging to the progress dialog.
        ProgressIndicator monitor = ProgressManager.getInstance().getProgressIndicator();
        monitor.setIndeterminate(true);
        return subTask.run(new ProgressIndicatorAdapter(monitor));
      }
    }, name, project);
  }

  @Override
  public void done() {
    // Do nothing
  }

  @Override
  public boolean isCancelled() {
    // Cancellation is not tracked here
    return false;
  }
}
