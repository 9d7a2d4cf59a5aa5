package org.zeroturnaround.jrebel.ide.common.utils;

import javax.swing.SwingUtilities;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Swing helpers shared by the IDE plug-ins.
 */
public class SwingUtils {

  private static final Log log = Log.getInstance(SwingUtils.class);

  /**
   * Runs the operation on the Swing event thread: at once when called there, else queued. A
   * failure is logged and not passed on.
   */
  public static void safeSwingOperation(Runnable operation) {
    Runnable safe = () -> {
      try {
        operation.run();
      } catch (Throwable t) {
        log.error("Swing operation failed", t);
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      // On the event thread the operation has finished before this returns.
      safe.run();
    } else {
      SwingUtilities.invokeLater(safe);
    }
  }
}
