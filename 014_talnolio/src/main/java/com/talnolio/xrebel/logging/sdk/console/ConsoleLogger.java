/*
 * Declares info, warning and error console output with a message pattern and arguments.
 */
package com.talnolio.xrebel.logging.sdk.console;

/**
 * Loggers displaying messages in console.
 */
public interface ConsoleLogger {
	void showInfo(String message, Object...args);
	void showWarning(String message, Object...args);
	void showError(String message, Object...args);
}
