package org.zeroturnaround.common.util;

import java.io.File;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Checks agent paths the user configured.
 */
public class AgentValidationUtil {

  private static final Log log = Log.getInstance(AgentValidationUtil.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(AgentValidationUtil.class);

  /** The agent at the path, or null when the path is empty or not a usable agent jar. */
  public static JRebel getValidJRebel(String path) {
    // A blank path means no agent was configured. A non-blank one is trimmed before use.
    if (path == null || path.trim().isEmpty()) {
      return null;
    }
    try {
      return new JRebel(new File(path.trim()));
    } catch (RuntimeException e) {
      log.debug("Not a valid agent: {} ({})", path, e.getMessage());
      return null;
    }
  }

  public static void logSwitchedToEmbedded() {
    consoleLog.info("The configured agent could not be used; switched to the agent embedded in the plug-in");
  }
}
