package com.talnolio.xrebel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One thread's name and stack at the moment a report was made.
 */
public class ThreadSnapshot {

  final long id;
  final String name;
  final boolean errorReportingThread;
  final List<String> stacktrace = new ArrayList<String>();

  private ThreadSnapshot(Thread thread, StackTraceElement[] stack, boolean errorReportingThread) {
    this.id = thread.getId();
    this.name = thread.getName();
    this.errorReportingThread = errorReportingThread;
    for (StackTraceElement e : stack) {
      stacktrace.add(e.toString());
    }
  }

  /**
   * A snapshot of every given thread; the reporting thread's stack is the exception's when one is
   * given.
   */
  static List<ThreadSnapshot> capture(BugsnagConfig config, Thread current, Map<Thread, StackTraceElement[]> stacks,
      Throwable exception) {
    List<ThreadSnapshot> result = new ArrayList<ThreadSnapshot>(stacks.size());
    for (Map.Entry<Thread, StackTraceElement[]> e : stacks.entrySet()) {
      // Compared by identity, so only the given current thread is marked as the reporting thread.
      boolean isCurrent = e.getKey() == current;
      // The reporting thread's live stack would show where the report is made. The exception's
      // stack shows where it was thrown, so it is used instead.
      StackTraceElement[] stack = isCurrent && exception != null ? exception.getStackTrace() : e.getValue();
      result.add(new ThreadSnapshot(e.getKey(), stack, isCurrent));
    }
    return result;
  }
}
