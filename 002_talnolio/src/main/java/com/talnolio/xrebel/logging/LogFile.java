/*
 * Snapshot of a log file: length and last-modified time are read from the file once at
 * construction, so later writes to it are not reflected.
 */
package com.talnolio.xrebel.logging;

import java.io.File;
import java.util.Date;

public class LogFile {

	// immutable properties

	public final File file;
	public final long length;
	public final long lastModified;
	public final LogHeader header;
	public final boolean active;

	/**
	 * Public construction always marks the file active.
	 */
	public LogFile(File file, LogHeader header) {
		this(file, header, true);
	}

	private LogFile(File file, LogHeader header, boolean active) {
		this.file = file;
		// File.length and lastModified return 0 for a missing file, so a nonexistent path gives
		// zeros rather than an error.
		this.length = file.length();
		this.lastModified = file.lastModified();
		this.header = header;
		this.active = active;
	}

	@Override
	public String toString() {
		return "Log File {file=" + file.getName() + "; length=" + length + "; lastModified=" + RebelLogger.DATE_FORMAT.format(new Date(lastModified)) + "}";
	}

	public File getFile() {
		return file;
	}

}
