/*
 * Renders a throwable and its cause chain as text in the shape of printStackTrace, taking frames
 * from a pluggable ThrowableStackTraceProvider. The public constructor, used when Guice builds the
 * singleton, stores itself in a static field that formatThrowable reads. Until then, each call
 * builds a throwaway formatter with the default provider.
 */
package com.talnolio.xrebel.logging;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.DefaultThrowableStackTraceProvider;
import com.talnolio.xrebel.sdk.ThrowableStackTraceProvider;

@Singleton
public class ThrowableFormatter {

	private static volatile ThrowableFormatter instance;

	/**
	 * Guice fills this only when a binding exists; otherwise the default provider set by the
	 * constructor stays.
	 */
	@Inject(optional = true)
	private ThrowableStackTraceProvider stackTraceProvider;

	public ThrowableFormatter() {
		this(new DefaultThrowableStackTraceProvider());
		instance = this;
	}

	private ThrowableFormatter(ThrowableStackTraceProvider stackTraceProvider) {
		this.stackTraceProvider = stackTraceProvider;
	}

	public static String formatThrowable(Throwable throwable) {
		ThrowableFormatter instance = ThrowableFormatter.instance;
		if (instance == null) {
			instance = new ThrowableFormatter(new DefaultThrowableStackTraceProvider());
		}
		return instance.formatTrace(throwable);
	}

	private String formatTrace(Throwable throwable) {
		StringBuilder sb = new StringBuilder();
		sb.append(throwable).append("\n");
		StackTraceElement[] trace = stackTraceProvider.getStackTrace(throwable);
		for (int i = 0; i < trace.length; i++) {
			sb.append("\tat ").append(trace[i]).append("\n");
		}
		Throwable ourCause = throwable.getCause();

		if (ourCause != null) {
			appendCause(ourCause, sb, trace);
		}
		return sb.toString();
	}

	private void appendCause(Throwable causingThrowable,
			StringBuilder sb, StackTraceElement[] causedTrace) {

		StackTraceElement[] trace = stackTraceProvider.getStackTrace(causingThrowable);
		int m = trace.length - 1, n = causedTrace.length - 1;
		// Walks both traces from their ends while frames match. E.g. a cause with 5 frames whose
		// last 3 equal the enclosing trace's last 3 ends with m=1, so 2 frames print, then "... 3
		// more".
		while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
			m--;
			n--;
		}
		int framesInCommon = trace.length - 1 - m;

		sb.append("Caused by: ").append(causingThrowable).append("\n");
		for (int i = 0; i <= m; i++) {
			sb.append("\tat ").append(trace[i]).append("\n");
		}
		if (framesInCommon != 0) {
			sb.append("\t... ").append(framesInCommon).append(" more").append("\n");
		}
		Throwable ourCause = causingThrowable.getCause();
		if (ourCause != null) {
			// Each deeper cause is trimmed against its direct parent's trace, not the top one.
			appendCause(ourCause, sb, trace);
		}
	}
}
