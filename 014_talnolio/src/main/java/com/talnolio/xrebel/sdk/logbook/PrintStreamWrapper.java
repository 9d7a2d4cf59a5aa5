/*
 * Replaces a PrintStream with a wrapper that passes every call on to the original stream. Only the
 * println overloads do more: after printing, the outermost call also reports the printed value and
 * the stream's level to the LogbookEventHandler taken from XRebelInjector. LogbookMonitor is
 * shared by every wrapper and marks that a println is in progress. Any println reached while
 * another is running, such as printing done from inside the handler, writes its output but raises
 * no second report.
 */
package com.talnolio.xrebel.sdk.logbook;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.modules.sdk.XRebelInjector;
import com.talnolio.xrebel.sdk.protocol.LogEntryData.LogLevel;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

public class PrintStreamWrapper extends PrintStream {
  /**
   * Every overridden method writes here; the PrintStream superclass state is not used by them.
   */
  private final PrintStream underlying;
  /**
   * STDOUT or STDERR, fixed by whichever factory created the wrapper, and sent with each report.
   */
  private final LogLevel level;

  /**
   * Null comes back as null and an existing wrapper comes back unchanged, so wrapping the same
   * stream twice never stacks two wrappers.
   */
  public static PrintStream __xr_wrapOut(PrintStream out) {
    if(out == null) return out;
    if(out instanceof PrintStreamWrapper) return out;
    return new PrintStreamWrapper(out, LogLevel.STDOUT);
  }

  public static PrintStream __xr_wrapErr(PrintStream err) {
    if(err == null) return err;
    if(err instanceof PrintStreamWrapper) return err;
    return new PrintStreamWrapper(err, LogLevel.STDERR);
  }

  /**
   * The Object overloads wrap only PrintStream values and return any other value, including null,
   * as it was given.
   */
  public static Object __xr_wrapOut(Object out) {
    if (out instanceof PrintStream) {
      return __xr_wrapOut((PrintStream) out);
    }
    return out;
  }

  public static Object __xr_wrapErr(Object err) {
    if (err instanceof PrintStream) {
      return __xr_wrapErr((PrintStream) err);
    }
    return err;
  }

  /**
   * Private, so the static factories are the only way to obtain an instance.
   */
  private PrintStreamWrapper(PrintStream stream, LogLevel level) {
    super(stream);
    this.underlying = stream;
    this.level = level;
  }

  /**
   * The append, format, print, printf, checkError, flush and close overrides only delegate and
   * report nothing.
   */
  @Override
  public PrintStream append(char c) {
    return underlying.append(c);
  }

  @Override
  public PrintStream append(CharSequence csq) {
    return underlying.append(csq);
  }

  @Override
  public PrintStream append(CharSequence csq, int start, int end) {
    return underlying.append(csq, start, end);
  }

  @Override
  public boolean checkError() {
    return underlying.checkError();
  }

  @Override
  public void close() {
    underlying.close();
  }

  @Override
  public void flush() {
    underlying.flush();
  }

  @Override
  public PrintStream format(Locale l, @Nonnull String format, Object... args) {
    return underlying.format(l, format, args);
  }

  @Override
  public PrintStream format(@Nonnull String format, Object... args) {
    return underlying.format(format, args);
  }

  @Override
  public void print(boolean b) {
    underlying.print(b);
  }

  @Override
  public void print(char c) {
    underlying.print(c);
  }

  @Override
  public void print(char[] s) {
    underlying.print(s);
  }

  @Override
  public void print(double d) {
    underlying.print(d);
  }

  @Override
  public void print(float f) {
    underlying.print(f);
  }

  @Override
  public void print(int i) {
    underlying.print(i);
  }

  @Override
  public void print(long l) {
    underlying.print(l);
  }

  @Override
  public void print(Object obj) {
    underlying.print(obj);
  }

  @Override
  public void print(String s) {
    underlying.print(s);
  }

  @Override
  public PrintStream printf(Locale l, @Nonnull String format, Object... args) {
    return underlying.printf(l, format, args);
  }

  @Override
  public PrintStream printf(@Nonnull String format, Object... args) {
    return underlying.printf(format, args);
  }

  @Override
  public void println(boolean x) {
    // This is read before enter because afterwards the monitor would always be active. For
    // example, an outer call finds the monitor idle and sets doEnter to true; if the handler then
    // prints through System.out, that nested call finds it active, gets false and prints without
    // reporting.
    boolean doEnter = !LogbookMonitor.isActive();
    LogbookMonitor.enter();
    try {
      // The value is printed before it is reported, so if printing throws, nothing is reported.
      underlying.println(x);
      if (doEnter) XRebelInjector.getInstance(LogbookEventHandler.class).notifySystemLogging(level, x);
    } finally {
      // Exit runs in finally so the monitor stays balanced even when printing or the report
      // throws.
      LogbookMonitor.exit();
    }
  }

  @Override
  public void println(char x) {
    boolean doEnter = !LogbookMonitor.isActive();
    LogbookMonitor.enter();
    try {
      underlying.println(x);
      if (doEnter) XRebelInjector.getInstance(LogbookEventHandler.class).notifySystemLogging(level, x);
    } finally {
      LogbookMonitor.exit();
    }
  }

  @Override
  public void println(int x) {
    boolean doEnter = !LogbookMonitor.isActive();
    LogbookMonitor.enter();
    try {
      underlying.println(x);
      if (doEnter) XRebelInjector.getInstance(LogbookEventHandler.class).notifySystemLogging(level, x);
    } finally {
      LogbookMonitor.exit();
    }
  }

  @Override
  public void println(long x) {
    boolean doEnter = !LogbookMonitor.isActive();
    LogbookMonitor.enter();
    try {
      underlying.println(x);
      if (doEnter) XRebelInjector.getInstance(LogbookEventHandler.class).notifySystemLogging(level, x);
    } finally {
      LogbookMonitor.exit();
    }
  }

  @Override
  public void println(float x) {
    boolean doEnter = !LogbookMonitor.isActive();
    LogbookMonitor.enter();
    try {
      underlying.println(x);
      if (doEnter) XRebelInjector.getInstance(LogbookEventHandler.class).notifySystemLogging(level, x);
    } finally {
      LogbookMonitor.exit();
    }
  }

  @Override
  public void println(double x) {
    boolean doEnter = !LogbookMonitor.isActive();
    LogbookMonitor.enter();
    try {
      underlying.println(x);
      if (doEnter) XRebelInjector.getInstance(LogbookEventHandler.class).notifySystemLogging(level, x);
    } finally {
      LogbookMonitor.exit();
    }
  }

  @Override
  public void println(@Nonnull char[] x) {
    boolean doEnter = !LogbookMonitor.isActive();
    LogbookMonitor.enter();
    try {
      underlying.println(x);
      if (doEnter) XRebelInjector.getInstance(LogbookEventHandler.class).notifySystemLogging(level, x);
    } finally {
      LogbookMonitor.exit();
    }
  }

  @Override
  public void println(String x) {
    boolean doEnter = !LogbookMonitor.isActive();
    LogbookMonitor.enter();
    try {
      underlying.println(x);
      if (doEnter) XRebelInjector.getInstance(LogbookEventHandler.class).notifySystemLogging(level, x);
    } finally {
      LogbookMonitor.exit();
    }
  }

  @Override
  public void println(Object x) {
    boolean doEnter = !LogbookMonitor.isActive();
    LogbookMonitor.enter();
    try {
      underlying.println(x);
      // Unlike the other overloads, this one passes null as an extra middle argument before the
      // value.
      if (doEnter) XRebelInjector.getInstance(LogbookEventHandler.class).notifySystemLogging(level, null, x);
    } finally {
      LogbookMonitor.exit();
    }
  }

  @Override
  public void write(byte[] buf, int off, int len) {
    underlying.write(buf, off, len);
  }

  @Override
  public void write(int b) {
    underlying.write(b);
  }

  @Override
  public void write(@Nonnull byte[] buf) throws IOException {
    underlying.write(buf);
  }
}
