/*
 * Holds one static, unbounded queue shared by every producer. Message and data events are added
 * with enqueue, a consumer blocks in take to remove them, and clear discards pending events.
 * Events are plain holders that consumers tell apart by subclass.
 */
package com.talnolio.xrebel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The queue with log events.
 */
class LogQueue {

  static class LogEvent {
  }

  static class LogDataEvent extends LogEvent {
    String name;
    byte[] data;
    boolean compressed;
  }

  static class LogMessageEvent extends LogEvent {
    final int level;
    final long threadId;
    final String threadName;
    final String message;
    final String loggerName;
    final boolean rawStackTrace;

    LogMessageEvent(int level, long threadId, String threadName, String message, String loggerName, boolean rawStackTrace) {
      this.level = level;
      this.threadId = threadId;
      this.threadName = threadName;
      this.message = message;
      this.loggerName = loggerName;
      this.rawStackTrace = rawStackTrace;
    }
  }

  private static final LinkedBlockingQueue<LogEvent> queue = new LinkedBlockingQueue<LogEvent>();

  public static void enqueue(LogEvent event) {
    try {
      if (queue != null) {
        // The result of offer is ignored, so an event the queue does not accept within 50 ms is
        // dropped without notice.
        queue.offer(event, 50, TimeUnit.MILLISECONDS);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag that the catch swallowed, so the calling thread still sees it.
      Thread.currentThread().interrupt();
    }
  }

  public static LogEvent take() throws InterruptedException {
    return queue.take();
  }

  public static void clear() {
    queue.clear();
  }
}
