/*
 * Holds the process-wide ConsoleLogger in a volatile static field that starts as the silent
 * logger. setInstance replaces it for all callers, and subclasses supply the three output methods.
 */
package com.talnolio.xrebel.logging.sdk.console;

/**
 * Singleton holder for {@link ConsoleLogger}; silent until another instance is set.
 */
public abstract class ConsoleLoggerImpl implements ConsoleLogger {

	public static volatile ConsoleLogger INSTANCE = SilentConsoleLogger.INSTANCE;

	public static ConsoleLogger getInstance() {
		return INSTANCE;
	}

	public static void setInstance(ConsoleLogger instance) {
		INSTANCE = instance;
	}
	
	@Override
	public abstract void showInfo(String message, Object... args);

	@Override
	public abstract void showWarning(String message, Object... args);

	@Override
	public abstract void showError(String message, Object... args);
	
}
