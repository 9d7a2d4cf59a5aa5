/*
 * A runtime exception that carries an optional data object beside its message and cause, with
 * static factory helpers. WireFormat flattens any Throwable into its message, printed stack trace
 * and data, and toWire applies it to this exception with its own data.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.XRebelException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class XRex extends RuntimeException {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays null when the exception is built by a constructor that takes no data object.
	 */
	private Object data;

	public XRex(String message, Throwable cause, Object data) {
		super(message, cause);
		this.data = data;
	}

	public XRex(String message, Throwable cause) {
		super(message, cause);
	}

	public XRex(String message, Object data) {
		super(message);
		this.data = data;
	}

	public XRex(String message) {
		super(message);
	}

	public Object getData() {
		return data;
	}

	/**
	 * Returns an XRebelException, which must extend XRex to be returned here; for example,
	 * "timeout" yields the message "Routing Problem: timeout".
	 */
	public static XRex routingProblem(String msg) {
		return new XRebelException("Routing Problem: " + msg);
	}

	public static XRex error(String msg) {
		return new XRex(msg);
	}

	public static XRex error(String msg, Throwable cause) {
		return new XRex(msg, cause);
	}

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

		/**
		 * printStackTrace writes the trace, including any causes, into the StringWriter. The flush
		 * pushes buffered text through before it is read. The error field takes getMessage(),
		 * which can be null.
		 */
		public static WireFormat fromThrowable(Throwable t, Object data) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			pw.flush();
			return new WireFormat(t.getMessage(), sw.toString(), data);
		}

		/**
		 * Carries only text, with no stack trace and no data.
		 */
		public static WireFormat message(String message) {
			return new WireFormat(message, null, null);
		}
	}

	public WireFormat toWire() {
		return WireFormat.fromThrowable(this, data);
	}
}
