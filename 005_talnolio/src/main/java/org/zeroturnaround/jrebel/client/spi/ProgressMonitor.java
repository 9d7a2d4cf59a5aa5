package org.zeroturnaround.jrebel.client.spi;

/**
 * Progress of a long client operation as the IDE shows it.
 */
public interface ProgressMonitor {

  void subTask(String name);

  /** Runs the sub task, showing its name, and returns its result. */
  <T> T syncExecLongRunningSubTask(String name, Task<T, Exception> subTask) throws Exception;

  void done();

  /**
   * Polled by long scans, such as the Hybris search, so they can stop early.
   */
  boolean isCancelled();

  /** A piece of work run under a monitor. */
  interface Task<T, E extends Exception> {
    /**
     * E lets a task declare the checked exception it may throw.
     */
    T run(ProgressMonitor monitor) throws E;
  }
}
