package org.zeroturnaround.common.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command, reads its standard output and error to the end (each on its own thread, so a
 * full pipe never blocks the child) and waits for it at most the set timeout.
 */
public class SafeExec {

  private final String encoding;
  private int timeOutInMs;
  private File workDir;

  public SafeExec(String encoding) {
    this.encoding = encoding;
  }

  /** Runs the command with the platform encoding and no timeout. */
  public static ExecResult execute(String... command) throws IOException {
    // file.encoding is the platform default; UTF-8 is used only when it is unset.
    return new SafeExec(System.getProperty("file.encoding", "UTF-8")).exec(command);
  }

  /** 0 (the default) waits without a limit. */
  public SafeExec setTimeOutInMs(int timeOutInMs) {
    this.timeOutInMs = timeOutInMs;
    return this;
  }

  /** null runs in the current directory. */
  public SafeExec setWorkDir(File workDir) {
    this.workDir = workDir;
    return this;
  }

  /**
   * @throws IOException if the command can't be started, or it runs longer than the timeout (it is
   *     then killed)
   */
  public ExecResult exec(String... command) throws IOException {
    ProcessBuilder pb = new ProcessBuilder(command);
    if (workDir != null) {
      pb.directory(workDir);
    }
    Process process = pb.start();
    // Standard input is closed at once, so a command that reads input sees its end instead of
    // waiting.
    process.getOutputStream().close();
    // The readers start before the wait, so the child's output is drained while it runs.
    Reader out = new Reader(process.getInputStream());
    Reader err = new Reader(process.getErrorStream());
    try {
      if (timeOutInMs > 0) {
        if (!process.waitFor(timeOutInMs, TimeUnit.MILLISECONDS)) {
          // On timeout the child is killed so it does not outlive the call. Its output is not
          // returned then.
          process.destroyForcibly();
          throw new IOException("Command timed out after " + timeOutInMs + " ms: " + command[0]);
        }
      }
      else {
        process.waitFor();
      }
      // Joining after the exit ensures all output has been read before the result is built.
      out.join();
      err.join();
    }
    catch (InterruptedException e) {
      process.destroyForcibly();
      // The interrupt flag is set again so callers still see it after the wrap.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while running " + command[0], e);
    }
    // The process has ended here, so exitValue returns the code instead of throwing.
    return new ExecResult(process.exitValue(), out.text(encoding), err.text(encoding));
  }

  private static final class Reader extends Thread {
    private final InputStream in;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    Reader(InputStream in) {
      this.in = in;
      // A daemon thread, so a reader stuck on a pipe never keeps the JVM running.
      setDaemon(true);
      start();
    }

    @Override
    public void run() {
      byte[] buf = new byte[4096];
      try {
        // Reads until the end of the stream, where read returns -1.
        for (int n; (n = in.read(buf)) > 0; ) {
          bytes.write(buf, 0, n);
        }
      }
      catch (IOException e) {
        // the stream closes when the process is killed: keep what was read
      }
    }

    String text(String encoding) throws IOException {
      return bytes.toString(encoding);
    }
  }

  public static class ExecResult {
    public final int exitCode;
    public final String output;
    public final String errorOutput;

    public ExecResult(int exitCode, String output, String errorOutput) {
      this.exitCode = exitCode;
      this.output = output;
      this.errorOutput = errorOutput;
    }
  }
}
