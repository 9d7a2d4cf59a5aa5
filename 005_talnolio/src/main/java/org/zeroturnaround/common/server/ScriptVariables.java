package org.zeroturnaround.common.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Reads a variable the way a server's start scripts set it: a helper script written to the temp
 * directory sets the given environment, runs the server's script and prints the variable.
 */
public class ScriptVariables {

  private static final Log log = Log.getInstance(ScriptVariables.class);

  private ScriptVariables() {
  }

  /** The value of the variable after the script ran (none when the script is missing, fails or leaves it empty). */
  public static Maybe<String> read(File script, File workDir, File tempDir, Map<String, String> env, String variable) {
    // A missing script gives none, without writing or running anything.
    if (script == null || !script.isFile()) {
      return Maybe.none();
    }
    boolean windows = EnvironmentUtil.isWindows();
    StringBuilder helper = new StringBuilder();
    if (windows) {
      helper.append("@echo off\r\n");
      for (Map.Entry<String, String> e : env.entrySet()) {
        // Quoting the whole name=value keeps anything after the closing quote out of the value.
        helper.append("set \"").append(e.getKey()).append('=').append(e.getValue()).append("\"\r\n");
      }
      helper.append("call \"").append(script.getAbsolutePath()).append("\" >nul 2>&1\r\n");
      helper.append("echo %").append(variable).append("%\r\n");
    } else {
      for (Map.Entry<String, String> e : env.entrySet()) {
        // Each ' is written as '\'' so that sh takes the value literally. For example, it's
        // becomes 'it'\''s'.
        helper.append("export ").append(e.getKey()).append("='").append(e.getValue().replace("'", "'\\''")).append("'\n");
      }
      // Sourced with '.' rather than run, so the variables the script sets stay in the helper's
      // shell. The script's output is discarded.
      helper.append(". '").append(script.getAbsolutePath().replace("'", "'\\''")).append("' >/dev/null 2>&1\n");
      helper.append("echo \"$").append(variable).append("\"\n");
    }
    File helperFile = null;
    try {
      tempDir.mkdirs();
      // tempDir's mkdirs result is ignored. If the directory is unusable, createTempFile throws
      // IOException.
      helperFile = File.createTempFile("rebel-vars", windows ? ".bat" : ".sh", tempDir);
      Files.write(helperFile.toPath(), helper.toString().getBytes(StandardCharsets.UTF_8));
      // The run is limited to 30 seconds, and its output is decoded with the platform's file
      // encoding.
      SafeExec exec = new SafeExec(System.getProperty("file.encoding", "UTF-8")).setTimeOutInMs(30000).setWorkDir(workDir);
      SafeExec.ExecResult result = windows
          ? exec.exec("cmd", "/c", helperFile.getAbsolutePath())
          : exec.exec("sh", helperFile.getAbsolutePath());
      String value = result.output == null ? "" : result.output.trim();
      // Only the last line counts, in case something was still printed before the echo.
      int newline = value.lastIndexOf('\n');
      if (newline >= 0) {
        value = value.substring(newline + 1).trim();
      }
      // cmd echoes %NAME% literally when NAME is unset. That result is treated as none, like an
      // empty value.
      if (value.isEmpty() || value.equals("%" + variable + "%")) {
        return Maybe.none();
      }
      return Maybe.some(value);
    } catch (IOException e) {
      log.warn("Could not read {} from {}", variable, script, e);
      return Maybe.none();
    } finally {
      if (helperFile != null) {
        // The result of delete is ignored, so a helper that cannot be deleted stays in tempDir.
        helperFile.delete();
      }
    }
  }

  public static String scriptExtension() {
    return EnvironmentUtil.isWindows() ? ".bat" : ".sh";
  }
}
