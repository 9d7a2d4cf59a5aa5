package org.zeroturnaround.common.args;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * How argument values and paths are written into a command line.
 */
public enum ArgFormatter {

  /** Values with white space are put in double quotes. */
  QUOTED {
    @Override
    public String formatValue(String value) {
      return quoteIfNeeded(value);
    }
  },

  /** Everything is written as it is. */
  ID,

  /** Paths are written as Windows short (8.3) names, which carry no spaces. */
  SHORT_FILE_NAMES {
    @Override
    public String formatPath(String path) {
      return shortPathName(path);
    }
  },

  /** Windows paths are written as the Windows Subsystem for Linux sees them (C:\a becomes /mnt/c/a). */
  WSL {
    @Override
    public String formatPath(String path) {
      return wslPath(path);
    }
  };

  public String formatValue(String value) {
    return value;
  }

  /**
   * By default a path is written like any value, so QUOTED also quotes a path with spaces.
   */
  public String formatPath(String path) {
    return formatValue(path);
  }

  static String quoteIfNeeded(String value) {
    // An argument that already starts with a quote counts as quoted and is left alone. Null passes
    // through.
    if (value == null || value.startsWith("\"")) {
      return value;
    }
    for (int i = 0; i < value.length(); i++) {
      if (Character.isWhitespace(value.charAt(i))) {
        return "\"" + value + "\"";
      }
    }
    return value;
  }

  static String wslPath(String path) {
    // Only a drive-letter path is mapped: "D:\x\y" becomes "/mnt/d/x/y". Any other path only gets
    // forward slashes.
    if (path != null && path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
      return "/mnt/" + Character.toLowerCase(path.charAt(0)) + path.substring(2).replace('\\', '/');
    }
    return path == null ? null : path.replace('\\', '/');
  }

  /**
   * Only Windows has short names: elsewhere, or when the name can't be had, the path stays as it is.
   */
  static String shortPathName(String path) {
    if (path == null || !System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
      return path;
    }
    try {
      // %~sI makes cmd print the short form of the path. Only the first output line is read.
      Process process = new ProcessBuilder("cmd", "/c", "for %I in (\"" + path + "\") do @echo %~sI").redirectErrorStream(true).start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));
      String line = reader.readLine();
      reader.close();
      // Waiting first lets exitValue return the code instead of throwing.
      process.waitFor();
      // An empty answer or a nonzero exit keeps the original path.
      return line != null && line.trim().length() > 0 && process.exitValue() == 0 ? line.trim() : path;
    } catch (Exception e) {
      return path;
    }
  }
}
