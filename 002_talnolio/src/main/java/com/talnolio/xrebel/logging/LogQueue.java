/*
 * Buffers log work between threads in one shared, unbounded blocking queue. Callers hand in a
 * MessageEntry (a text line with level, category and flags) or a DumpEntry (class bytes) through
 * enqueue, and a consumer pulls them in arrival order with takeEntry, which blocks while the queue
 * is empty.
 */
package com.talnolio.xrebel.logging;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class LogQueue {

	private static final LinkedBlockingQueue<LogEntry> queue = new LinkedBlockingQueue<LogEntry>();

	static class LogEntry {

	}

	static class MessageEntry extends LogEntry {

		final int level;
		final long timestamp;
		final String category;
		final String message;
		final String context;
		final boolean encrypt;
		final boolean forceLog;

		MessageEntry(int level, long timestamp, String category,
				String message, String context, boolean encrypt,
				boolean forceLog) {

			this.level = level;
			this.timestamp = timestamp;
			this.category = category;
			this.message = message;
			this.context = context;
			this.encrypt = encrypt;
			this.forceLog = forceLog;
		}
	}

	static class DumpEntry extends LogEntry {
		String className;
		byte[] bytes;
		boolean forceDump;
	}

	public static void enqueue(LogEntry entry) {
		try {
			if (queue != null) {
				// Waits at most 50 ms for room. If the offer still fails, its false result is
				// ignored and the entry is dropped.
				queue.offer(entry, 50, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; the entry is not queued.
			Thread.currentThread().interrupt();
		}
	}

	public static LogEntry takeEntry() throws InterruptedException {
		return queue.take();
	}

	public static void clear() {
		queue.clear();
	}
}
