package com.talnolio.xrebel.sdk;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Runtime exception that can carry arbitrary data and be converted into a {@link WireFormat}.
 */
public class XRex extends RuntimeException {

  private static final long serialVersionUID = 1L;
  private Object data;

  /**
   * Plain representation of an exception: message, printed stack trace and optional data.
   */
  public static class WireFormat {

    public final String error;
    public final String stackTrace;
    public final Object data;

    public WireFormat(String error, String stackTrace, Object data) {
      this.error = error;
      this.stackTrace = stackTrace;
      this.data = data;
    }

    public static WireFormat fromThrowable(Throwable t) {
      return fromThrowable(t, null);
    }

    public static WireFormat fromThrowable(Throwable t, Object data) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      // This prints the whole chain, including causes, into the string.
      t.printStackTrace(pw);
      pw.flush();
      // The message may be null, and only the data argument is carried, never any data on t.
      return new WireFormat(t.getMessage(), sw.toString(), data);
    }
    public static WireFormat message(String message) {
      // This has no stack trace and no data, so both are null.
      return new WireFormat(message, null, null);
    }
  }

  /**
   * Construct a {@link XRex} with a parent exception and some arbitrary data.
   *
   * @param message The message for this exception.
   * @param parent The parent exception.
   * @param data Arbitrary data carried along with this exception.
   */
  public XRex(String message, Throwable parent, Object data) {
    super(message, parent);
    this.data = data;
  }

  /**
   * Construct a {@link XRex} with a parent exception.
   *
   * @param message The message for this exception.
   * @param parent The parent exception.
   */
  public XRex(String message, Throwable parent) {
    super(message, parent);
  }

  /**
   * Construct a {@link XRex} with some arbitrary data.
   *
   * @param message The message for this exception.
   * @param data Arbitrary data carried along with this exception.
   */
  public XRex(String message, Object data) {
    super(message);
    this.data = data;
  }

  /**
   * Construct a {@link XRex} which is a top-level error.
   * @param message The message for this exception.
   */
  public XRex(String message) {
    super(message);
  }

  /**
   * Accessor for extra payload passed along this exception.
   */
  public Object getData() {
    return data;
  }

  /**
   * Convenience method for creation of {@link XRex} when dealing with routing problems.
   * @param message The message for this exception.
   */
  public static XRex routingProblem(String message) {
    return new XRex("Routing Problem: " + message);
  }

  /**
   * Error with message constructor.
   * @param message The message for this exception.
   */
  public static XRex error(String message) {
    return new XRex(message);
  }

  /**
   * Error with message constructor.
   * @param message The message for this exception.
   * @param parent The parent for this exception.
   */
  public static XRex error(String message, Throwable parent) {
    return new XRex(message, parent);
  }

  /**
   * Convert this {@link XRex} into its {@link WireFormat}.
   */
  public WireFormat toWire() {
    // This uses this exception's own data, which may be null.
    return WireFormat.fromThrowable(this, data);
  }
}
