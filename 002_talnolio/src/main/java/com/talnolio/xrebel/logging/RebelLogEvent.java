/*
 * Log event consumed by RebelLogger.log(LogEvent) and built through Builder. Levels follow the
 * logger's numbering, 2 error to 6 trace. The event's level decides whether it is logged at all,
 * while stackTraceLevel decides whether an attached exception is printed with its full stack
 * trace.
 */
package com.talnolio.xrebel.logging;

import com.talnolio.xrebel.sdk.LogEvent;

public class RebelLogEvent implements LogEvent {

	/**
	 * Empty-named logger used only to check whether stackTraceLevel is enabled.
	 */
	private final static RebelLogger logger = RebelLogger.create("");

	private final String message;
	private final int level;
	private final Object[] parameters;
	private final Throwable exception;
	private final int stackTraceLevel;

	public RebelLogEvent(String message, int level, Object[] parameters, Throwable exception, int stackTraceLevel) {
		this.message = message;
		this.level = level;
		this.parameters = parameters;
		this.exception = exception;
		this.stackTraceLevel = stackTraceLevel;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Object[] getParameters() {
		return parameters;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public boolean shouldLogStacktrace() {
		// With the default of 2 the trace is printed whenever error level is allowed;
		// withStackTrace raises it to 6, so the trace then appears only when this logger's level
		// admits trace. Before initialization, maxLevel is null and this is always true.
		return logger.isLoggable(stackTraceLevel);
	}

	public static Builder builder(String message) {
		return new Builder(message);
	}

	public static final class Builder {

		private String message;
		// info level
		private int level = 4;
		private Object[] parameters;
		private Throwable exception;
		// error level
		private int stackTraceLevel = 2;

		private Builder(String message) {
			this.message = message;
		}

		public Builder setInfoLevel() {
			level = 4;
			return this;
		}

		public Builder setWarnLevel() {
			level = 3;
			return this;
		}

		public Builder withException(Throwable exception) {
			this.exception = exception;
			return this;
		}

		public Builder withStackTrace() {
			// trace level
			stackTraceLevel = 6;
			return this;
		}

		public LogEvent build() {
			return new RebelLogEvent(message, level, parameters, exception, stackTraceLevel);
		}

	}
}
