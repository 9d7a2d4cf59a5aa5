package com.talnolio.xrebel.logging.sdk.console;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;

/**
 * Responsible to log messages in console but also forward them to the given mirror logger.
 *
 * @see {@link StandardConsoleLogger}
 */
public class StandardMirroringConsoleLogger extends StandardConsoleLogger {

	private final Logger mirrorLog;

	public StandardMirroringConsoleLogger(LoggingStreams streams, String prefix, Logger mirrorLog) {
		super(streams, prefix);
		this.mirrorLog = mirrorLog;
	}

	@Override
	protected void showInConsole(String message, Throwable throwable, Level level) {
		super.showInConsole(message, throwable, level);

		switch (level) {
			case INFO:
				// The mirror gets the already-formatted message, not the original pattern and
				// arguments; a null throwable is passed through as is.
				mirrorLog.info(message, throwable);
				break;
			case WARNING:
				mirrorLog.warn(message, throwable);
				break;
			case ERROR:
				mirrorLog.error(message, throwable);
				break;
			// Unreachable with the current three levels.
			default:
				break;
		}
    }

}
