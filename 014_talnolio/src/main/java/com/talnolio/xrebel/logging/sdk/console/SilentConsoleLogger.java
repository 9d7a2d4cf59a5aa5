/*
 * Logger whose three methods discard every message. Its single shared instance serves as the
 * starting ConsoleLoggerImpl instance.
 */
package com.talnolio.xrebel.logging.sdk.console;

public final class SilentConsoleLogger implements ConsoleLogger {

	public static final SilentConsoleLogger INSTANCE = new SilentConsoleLogger(); 
	
	private SilentConsoleLogger() {
		super();
	}
	
	@Override
	public void showInfo(String message, Object... args) {
		//NOP
	}

	@Override
	public void showWarning(String message, Object... args) {
		//NOP
	}

	@Override
	public void showError(String message, Object... args) {
		//NOP
	}

}
