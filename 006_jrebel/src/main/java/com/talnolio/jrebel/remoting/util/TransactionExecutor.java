package com.talnolio.jrebel.remoting.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs the transactions for one server root one after another. After a connection failure the
 * tasks still queued keep running but see {@link #hasConnectionErrors()} and skip their work.
 */
public class TransactionExecutor {

  /**
   * A single thread keeps transactions in submission order. It is a daemon, so pending work never
   * blocks JVM exit.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "remoting-transactions");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * Never reset. It is volatile so the worker sees a set made on another thread.
   */
  private volatile boolean connectionErrors;

  /** Returns false when the executor no longer takes tasks. */
  public boolean submit(Runnable task) {
    try {
      // A rejection happens here only after shutdown.
      executor.execute(task);
      return true;
    } catch (RejectedExecutionException e) {
      return false;
    }
  }

  public boolean hasConnectionErrors() {
    return connectionErrors;
  }

  /** Makes the transactions queued after this call skip themselves. */
  public void cancelFutureTasks() {
    connectionErrors = true;
  }

  /** Queued tasks still run; new ones are refused. */
  public void shutdown() {
    executor.shutdown();
  }
}
