/*
 * Adapts one IDE ProgressIndicator to the client's ProgressMonitor. Subtask names go to the
 * indicator's secondary text line, and cancellation mirrors the indicator.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.openapi.progress.ProgressIndicator;

import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class ProgressIndicatorAdapter implements ProgressMonitor {

  private final ProgressIndicator indicator;

  public ProgressIndicatorAdapter(ProgressIndicator indicator) {
    this.indicator = indicator;
  }

  @Override
  public void subTask(String name) {
    indicator.setText2(name);
  }

  @Override
  public <T> T syncExecLongRunningSubTask(String name, Task<T, Exception> subTask) throws Exception {
    subTask(name);
    // The subtask runs synchronously on the caller's thread and receives this same adapter, so
    // nested subtasks share one indicator.
    return subTask.run(this);
  }

  @Override
  public void done() {
    // Do nothing
  }

  @Override
  public boolean isCancelled() {
    return indicator.isCanceled();
  }
}
