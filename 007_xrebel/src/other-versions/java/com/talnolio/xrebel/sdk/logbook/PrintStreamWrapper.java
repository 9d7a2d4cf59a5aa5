/*
 * Wraps the standard output and error PrintStreams so that every println call is still written to
 * the real stream and is also reported to the Logbook, tagged as sysout or syserr. The static
 * __xr_ methods are the wrapping entry points, with overloads for callers that hold the stream
 * only as an Object. Only the println overloads report to the Logbook; print, printf and write
 * reach the underlying stream without being collected.
 */
package com.talnolio.xrebel.sdk.logbook;

import com.talnolio.xrebel.Logbook;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;

import java.io.OutputStream;
import java.io.PrintStream;

public class PrintStreamWrapper extends PrintStream {
    private final LogEntryData.Kind kind;

    public static PrintStream __xr_wrapOut(PrintStream printStream) {
        // A null stream, or one that is already wrapped, is returned unchanged, so wrapping twice
        // never nests and never reports a line twice.
        if (printStream == null || printStream instanceof PrintStreamWrapper) {
            return printStream;
        }
        return new PrintStreamWrapper(printStream, LogEntryData.Kind.sysout);
    }

    public static PrintStream __xr_wrapErr(PrintStream printStream) {
        if (printStream == null || printStream instanceof PrintStreamWrapper) {
            return printStream;
        }
        return new PrintStreamWrapper(printStream, LogEntryData.Kind.syserr);
    }

    /**
     * Non-PrintStream values, including null, pass through unchanged.
     */
    public static Object __xr_wrapOut(final Object printStream) {
        if (printStream instanceof PrintStream) {
            return __xr_wrapOut((PrintStream) printStream);
        }
        return printStream;
    }

    public static Object __xr_wrapErr(final Object printStream) {
        if (printStream instanceof PrintStream) {
            return __xr_wrapErr((PrintStream) printStream);
        }
        return printStream;
    }

    /**
     * Private so that instances come only from the wrap methods. super(out) creates the stream
     * without autoflush.
     */
    private PrintStreamWrapper(OutputStream out, LogEntryData.Kind kind) {
        super(out);
        this.kind = kind;
    }

    @Override
    public void println(boolean x) {
        super.println(x);
        // The line is written to the real stream before the Logbook sees it, and primitive values
        // go in the second argument of collect.
        Logbook.getInstance().collect(kind, x, null);
    }

    @Override
    public void println(char x) {
        super.println(x);
        Logbook.getInstance().collect(kind, x, null);
    }

    @Override
    public void println(int x) {
        super.println(x);
        Logbook.getInstance().collect(kind, x, null);
    }

    @Override
    public void println(long x) {
        super.println(x);
        Logbook.getInstance().collect(kind, x, null);
    }

    @Override
    public void println(float x) {
        super.println(x);
        Logbook.getInstance().collect(kind, x, null);
    }

    @Override
    public void println(double x) {
        super.println(x);
        Logbook.getInstance().collect(kind, x, null);
    }

    @Override
    public void println(@Nonnull char[] x) {
        super.println(x);
        Logbook.getInstance().collect(kind, x, null);
    }

    @Override
    public void println(String x) {
        super.println(x);
        Logbook.getInstance().collect(kind, x, null);
    }

    @Override
    public void println(Object x) {
        super.println(x);
        // Unlike the other overloads, the object goes in the third argument of collect and the
        // second is null.
        Logbook.getInstance().collect(kind, null, x);
    }
}
