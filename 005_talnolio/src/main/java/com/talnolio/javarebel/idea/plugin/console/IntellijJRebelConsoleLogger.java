/*
 * Receives JRebel console log calls and forwards each message, by level, to every open console
 * panel. It becomes the ConsoleLog target when constructed and is removed on dispose. When no
 * panel exists, messages go into a bounded buffer that keeps the latest 48 records with their
 * times, and flush replays them to the panels once panels appear. The first non-debug message
 * logged by any instance schedules the console to open on the Swing thread.
 */
package com.talnolio.javarebel.idea.plugin.console;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

public class IntellijJRebelConsoleLogger implements Disposable, ConsoleLog.IdeConsoleLogger {
  private static final Log log = Log.getInstance(IntellijJRebelConsoleLogger.class);
  /**
   * Static and shared by all instances, so the automatic open happens at most once, not once per
   * logger instance.
   */
  private static final AtomicBoolean hasOpenedConsole = new AtomicBoolean(false);

  /**
   * Read once from the system property rebel.ide.test.isSikuliTest when the class loads; when
   * true, canLogDebug returns false.
   */
  private static final boolean isSikuliTest = Boolean.getBoolean("rebel.ide.test.isSikuliTest");

  /**
   * Upper bound on buffered records; the oldest record is dropped once a new one pushes the size
   * past this.
   */
  private static final int MAX_BUFFERED = 48;

  private enum BufferedRecordType {
    INFO,
    DEBUG,
    WARN,
    ERROR
  }

  private static class BufferRecord {
    private final long time;

    private final BufferedRecordType type;

    private final String message;

    private BufferRecord(BufferedRecordType type, String message) {
      // The time is taken when the record is buffered, so a flushed record keeps its original time
      // rather than the time of replay.
      this.time = System.currentTimeMillis();
      this.type = type;
      this.message = message;
    }

    public long getTime() {
      return time;
    }

    public BufferedRecordType getType() {
      return type;
    }

    private String getMessage() {
      return message;
    }
  }

  /**
   * Guarded by synchronizing on the list itself in addToBuffer and flush.
   */
  private final List<BufferRecord> buffer = new ArrayList<>(MAX_BUFFERED);

  public IntellijJRebelConsoleLogger() {
    // Registering here makes this instance the ConsoleLog target as soon as the service is
    // created.
    ConsoleLog.setConsole(this);
  }

  public static IntellijJRebelConsoleLogger getInstance() {
    return ApplicationManager.getApplication().getService(IntellijJRebelConsoleLogger.class);
  }

  @Override
  public void dispose() {
    ConsoleLog.setConsole(null);
    buffer.clear();
  }

  private void addToBuffer(BufferedRecordType type, String message) {
    synchronized (buffer) {
      buffer.add(new BufferRecord(type, message));
      // With 48 records held, adding a 49th makes the size 49, so index 0, the oldest, is removed
      // and the buffer stays at 48.
      if (buffer.size() > MAX_BUFFERED) {
        buffer.remove(0);
      }
    }
  }

  private static List<IntellijJRebelConsolePanel> findAllPanels() {
    return IntellijJRebelConsolePanel.getAllInstances();
  }

  @Override
  public void info(String s) {
    printString(BufferedRecordType.INFO, s);
  }

  @Override
  public void debug(String s) {
    printString(BufferedRecordType.DEBUG, s);
  }

  @Override
  public boolean canLogDebug() {
    // Debug output is offered only when this class's own logger has debug enabled and the Sikuli
    // test property is not set.
    return !isSikuliTest && log.isDebugEnabled();
  }

  @Override
  public void openConsole() {
    show(true);
  }

  @Override
  public void warn(String s) {
    printString(BufferedRecordType.WARN, s);
  }

  @Override
  public void error(String s) {
    printString(BufferedRecordType.ERROR, s);
  }

  @Override
  public void warn(String msg, Throwable t) {
    // The throwable is dropped here; only the message reaches the panels.
    warn(msg);
  }

  @Override
  public void error(String message, Throwable throwable) {
    error(message);
  }

  private void printString(BufferedRecordType type, String message) {
    // Debug messages never trigger the automatic console opening; any other level does, the first
    // time one is logged.
    if (!BufferedRecordType.DEBUG.equals(type)) {
      openConsoleOnce();
    }

    List<IntellijJRebelConsolePanel> panels = findAllPanels();

    // A message is either printed to the panels or buffered, never both; buffered messages wait
    // for flush.
    if (panels.isEmpty()) {
      addToBuffer(type, message);
    } else {
      for (IntellijJRebelConsolePanel p : panels) {
        switch (type) {
          case DEBUG:
            p.printDebug(message);
            break;
          case INFO:
            p.printInfo(message);
            break;
          case WARN:
            p.printWarn(message);
            break;
          case ERROR:
            p.printError(message);
            break;
          default:
            throw new IllegalArgumentException("Unknown log level " + type);
        }
      }
    }
  }

  /**
   * Opens the console once when some non-debug message is logged.
   */
  private void openConsoleOnce() {
    // compareAndSet lets exactly one caller, across all threads and instances, schedule the open.
    if (hasOpenedConsole.compareAndSet(false, true)) {
      log.info("Opening console once as something was logged");
      // show(false) runs later on the Swing thread, whereas openConsole calls show(true) directly
      // on the caller's thread.
      SwingUtilities.invokeLater(() -> show(false));
    }
  }

  /**
   * Flushes all buffered records to the open console panels.
   */
  void flush() {
    synchronized (buffer) {
      // Panels are looked up while the lock is held, so addToBuffer callers wait until the replay
      // has finished.
      List<IntellijJRebelConsolePanel> panels = findAllPanels();
      // With no panels, nothing is printed and the buffer is kept for a later flush.
      if (!panels.isEmpty()) {
        // Records are replayed oldest first, each one to every panel, with its stored time passed
        // along.
        for (BufferRecord r : buffer) {
          for (IntellijJRebelConsolePanel p : panels) {
            switch (r.getType()) {
              case DEBUG:
                p.printDebug(r.getTime(), r.getMessage());
                break;
              case INFO:
                p.printInfo(r.getTime(), r.getMessage());
                break;
              case WARN:
                p.printWarn(r.getTime(), r.getMessage());
                break;
              case ERROR:
                p.printError(r.getTime(), r.getMessage());
                break;
              default:
                log.warn("Unexpected log record type {} for message {}", r.getType(), r.getMessage());
            }
          }
        }
        // Cleared only after printing and inside the same lock, so no record can be added between
        // the replay and the clear.
        buffer.clear();
      }
    }
  }

  private static void show(boolean forceOpen) {
    IntellijJRebelConsoleWindowFactory.prepareAndOpenJRebelConsole(null, forceOpen);
  }

}
