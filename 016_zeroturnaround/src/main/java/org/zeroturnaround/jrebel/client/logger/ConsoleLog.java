package org.zeroturnaround.jrebel.client.logger;

/**
 * Log for the user-visible console of the IDE plug-in. Messages go to the console the IDE has
 * registered with {@link #setConsole}; while none is registered they are dropped. Messages take
 * "{}" placeholders like the plug-in log.
 */
public class ConsoleLog {

  /** The console of the IDE that shows the messages. */
  public interface IdeConsoleLogger {
    void info(String s);

    void debug(String s);

    boolean canLogDebug();

    void openConsole();

    void warn(String s);

    void warn(String s, Throwable t);

    void error(String s);

    void error(String s, Throwable t);
  }

  /**
   * One console serves every ConsoleLog. While it is null, all messages are dropped.
   */
  private static volatile IdeConsoleLogger console;

  private final String name;

  private ConsoleLog(String name) {
    this.name = name;
  }

  public static ConsoleLog getInstance(Class<?> clazz) {
    return new ConsoleLog(clazz.getSimpleName());
  }

  public static void setConsole(IdeConsoleLogger ideConsole) {
    console = ideConsole;
  }

  public static void open() {
    // Reading the field once means a concurrent setConsole(null) between the check and the call
    // cannot fail.
    IdeConsoleLogger c = console;
    if (c != null) {
      c.openConsole();
    }
  }

  public void debug(String msg, Object... args) {
    IdeConsoleLogger c = console;
    // Debug text is also dropped when the console refuses debug.
    if (c != null && c.canLogDebug()) {
      c.debug(format(msg, args));
    }
  }

  public void info(String msg, Object... args) {
    IdeConsoleLogger c = console;
    if (c != null) {
      c.info(format(msg, args));
    }
  }

  public void warn(String msg, Object... args) {
    IdeConsoleLogger c = console;
    if (c != null) {
      // A trailing Throwable goes to the console as the cause. It is also appended to the text
      // when no placeholder consumed it.
      Throwable t = trailingThrowable(args);
      if (t != null) {
        c.warn(format(msg, args), t);
      } else {
        c.warn(format(msg, args));
      }
    }
  }

  public void error(String msg, Object... args) {
    IdeConsoleLogger c = console;
    if (c != null) {
      Throwable t = trailingThrowable(args);
      if (t != null) {
        c.error(format(msg, args), t);
      } else {
        c.error(format(msg, args));
      }
    }
  }

  private static Throwable trailingThrowable(Object... args) {
    // Null or empty args give null.
    return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
  }

  public void error(Throwable t) {
    // The console gets only the Throwable's text, not the Throwable as a cause.
    error(String.valueOf(t));
  }

  /**
   * Fills "{}" placeholders in order; a trailing Throwable without a placeholder is appended.
   */
  static String format(String msg, Object... args) {
    // A null message logs the text "null".
    if (msg == null) {
      return "null";
    }
    if (args == null || args.length == 0) {
      return msg;
    }
    StringBuilder sb = new StringBuilder();
    int from = 0;
    int arg = 0;
    int at;
    // Surplus placeholders stay literal and surplus args are dropped: format("a {} b {}", 1) gives
    // "a 1 b {}", and format("x {}", 1, 2) gives "x 1".
    while (arg < args.length && (at = msg.indexOf("{}", from)) >= 0) {
      sb.append(msg, from, at).append(args[arg++]);
      from = at + 2;
    }
    sb.append(msg.substring(from));
    // Example: format("failed", e) gives "failed " followed by e's toString.
    if (arg < args.length && args[args.length - 1] instanceof Throwable) {
      sb.append(' ').append(args[args.length - 1]);
    }
    return sb.toString();
  }
}
