/*
 * Counts nested enter and exit calls in a single static CountingMonitor that all callers share, so
 * that instrumented code can ask isActive whether a statement is in progress. Each call is also
 * written to the trace log.
 */
package com.talnolio.xrebel.helper;

import com.talnolio.xrebel.util.CountingMonitor;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

/**
 * Similar to ActivityMonitor tracks the statement
 *
 */
public final class StatementMonitor {

  private static final Logger log = LoggerFactory.getLogger("StatementMonitor");
  
  private static final CountingMonitor guard = new CountingMonitor();

  private StatementMonitor() {
  }

  public static void enter() {
    log.trace("enter()");
    guard.enter();
  }

  public static void exit() {
    log.trace("exit()");
    guard.exit();
  }

  public static boolean isActive() {
    // The guard is read twice, so the logged value and the returned value come from two separate
    // reads.
    log.trace("isActive ? {}", guard.isActive());
    return guard.isActive();
  }
}
