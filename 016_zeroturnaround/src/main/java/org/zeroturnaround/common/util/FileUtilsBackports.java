/*
 * Grants the owner execute permission on a file by running chmod u+x through SafeExec, but only
 * when EnvironmentUtil does not report Windows. The command's exit code, standard output and error
 * output are logged at debug level.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * FileUtils-style helper functions.
 */
public class FileUtilsBackports {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileUtilsBackports.class);

  public static void setExecutable(File file) {
    try {
      if (!EnvironmentUtil.isWindows()) {
        SafeExec.ExecResult result = SafeExec.execute("chmod", "u+x", file.getAbsolutePath());
        log.debug("exit code: " + result.exitCode);
        log.debug("output:    " + result.output);
        log.debug("error:     " + result.errorOutput);
      }
    } catch (IOException e) {
      // An IOException from running the command is logged and swallowed, so callers get no sign
      // that the permission change failed.
      log.error(e);
    }
  }

}
