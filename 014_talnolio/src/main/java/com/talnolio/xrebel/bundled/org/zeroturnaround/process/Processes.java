package com.talnolio.xrebel.bundled.org.zeroturnaround.process;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Creates PidProcess instances. Liveness is checked with the platform's own tools ("kill -0" on
 * Unix, "tasklist" on Windows).
 */
public class Processes {

  /**
   * Decided once, when the class loads; an os.name containing "windows" in any case selects the
   * Windows commands.
   */
  private static final boolean IS_WINDOWS = System.getProperty("os.name", "").toUpperCase(Locale.ENGLISH).contains("WINDOWS");

  private static final long POLL_INTERVAL_MILLIS = 1000;

  public static PidProcess newPidProcess(final int pid) {
    return new PidProcess() {
      @Override
      public int getPid() {
        return pid;
      }

      @Override
      public boolean isAlive() throws IOException, InterruptedException {
        if (IS_WINDOWS) {
          // The PID is matched with a space on each side, so PID 12 does not match a line showing
          // 123; /NH drops the header row.
          return output("tasklist", "/FI", "PID eq " + pid, "/NH").contains(" " + pid + " ");
        }
        // kill -0 sends no signal; exit status 0 means the process exists and can be signalled.
        return run("kill", "-0", String.valueOf(pid)) == 0;
      }

      @Override
      public int waitFor() throws InterruptedException {
        while (true) {
          try {
            // An IOException only skips this poll, so polling goes on once a second until the
            // process is gone or the thread is interrupted.
            if (!isAlive()) {
              return 0;
            }
          } catch (IOException e) {
            // the check could not run this time; try again after the interval
          }
          Thread.sleep(POLL_INTERVAL_MILLIS);
        }
      }

      @Override
      public void destroy(boolean forceful) throws IOException, InterruptedException {
        if (IS_WINDOWS) {
          if (forceful) {
            run("taskkill", "/F", "/PID", String.valueOf(pid));
          } else {
            run("taskkill", "/PID", String.valueOf(pid));
          }
        } else {
          run("kill", forceful ? "-KILL" : "-TERM", String.valueOf(pid));
        }
      }

      @Override
      public String toString() {
        return "PidProcess(" + pid + ")";
      }
    };
  }

  private static int run(String... command) throws IOException, InterruptedException {
    // Stderr is merged into stdout and both are drained, so the command cannot stall on a full
    // pipe before waitFor; only the exit status is kept.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    drain(p.getInputStream());
    return p.waitFor();
  }

  private static String output(String... command) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String text = drain(p.getInputStream());
    p.waitFor();
    return text;
  }

  private static String drain(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    byte[] buf = new byte[4096];
    try {
      for (int n; (n = in.read(buf)) > 0; ) {
        sb.append(new String(buf, 0, n, "UTF-8"));
      }
    } finally {
      in.close();
    }
    return sb.toString();
  }
}
