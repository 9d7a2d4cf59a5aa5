/*
 * Accepts error events from any thread and passes them through a bounded queue to an EventSender,
 * which a daemon thread drains once start is called. Events reported before setInstance wait in a
 * static buffer of ten and are later replayed into the instance through the same filter. enqueue
 * drops an event when reporting is disabled, when an equal ExceptionInfo was queued within the
 * cache window, or when the queue is full.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ErrorReporter {

  private final Logger log = LoggerFactory.getLogger("Bugsnag");
  private final static BlockingQueue<BugsnagEvent> pendingEvents = new ArrayBlockingQueue<>(10);

  private final BlockingQueue<BugsnagEvent> queue;
  private final Set<BugsnagEvent.ExceptionInfo> recentEvents;
  private final EventSender sender;

  private AtomicBoolean enabled = new AtomicBoolean(true);
  private boolean started = false;
  private static volatile ErrorReporter instance;

  ErrorReporter(BugsnagConf c, BlockingQueue<BugsnagEvent> queue, long cacheTime) {
    this.queue = queue;
    this.sender = new EventSender(c, this.queue);
    // A size-bounded, expiring cache viewed as a set. Each key expires cacheTime ms after it is
    // added, and at most 100 keys are kept.
    this.recentEvents = Collections.newSetFromMap(CacheBuilder.newBuilder()
        .maximumSize(100)
        .expireAfterWrite(cacheTime, TimeUnit.MILLISECONDS)
        .<BugsnagEvent.ExceptionInfo, Boolean>build().asMap());
    this.log.info("Creating bugsnag: {} {}", c, isReportable());
  }

  public ErrorReporter(BugsnagConf c) {
    // 60 * 60 * 1000 ms is one hour, so a repeated error is not queued again within that hour
    // unless its key is evicted for size.
    this(c, new ArrayBlockingQueue<BugsnagEvent>(10), 60 * 60 * 1000);
    updateEnabled(c);
  }

  public static void setInstance(ErrorReporter i) {
    instance = i;
    if (i == null) {
      return;
    }

    BugsnagEvent e = pendingEvents.poll();
    while (e != null) {
      i.enqueue(e);
      e = pendingEvents.poll();
    }
  }

  public static void report(final BugsnagEvent event) {
    if (instance == null) {
      // Before an instance exists, offer silently drops the event once ten are already buffered.
      pendingEvents.offer(event);
    } else {
      instance.enqueue(event);
    }
  }

  protected void enqueue(final BugsnagEvent event) {
    if (!enabled.get()) {
      return;
    }

    if (recentEvents.contains(event.exceptionInfo)) {
      log.info("Discarding duplicate event: " + event);
    } else if (!queue.offer(event)) {
      log.info("Bugsnag queue full, discarding: {}", event);
    } else {
      // The key is recorded only after a successful offer, so an event dropped because the queue
      // was full can still be queued later.
      recentEvents.add(event.exceptionInfo);
    }
  }

  public synchronized final void configure(BugsnagConf c) {
    if (isReportable()) {
      this.log.info("Configuring bugsnag: {}", c);
      updateEnabled(c);
      this.sender.reconfigure(c);
    }
  }

  private void updateEnabled(BugsnagConf c) {
    // This only ever clears the flag. No shown code sets it back to true.
    if(!isReportable()) {
      enabled.set(false);
    } else if (!c.enabled) {
      enabled.set(false);
    }
  }

  private boolean isReportable() {
    // Returns false only when the runtime name of this class contains "Bugsnag".
    return !ErrorReporter.class.getName().contains("Bugsnag");
  }

  public synchronized void start() {
    if (!enabled.get() || started) {
      return;
    }
    log.info("Starting bugsnag");
    final Thread senderThread = new Thread(sender, "xrebel-error-reporter");
    // The thread is a daemon, so it never keeps the JVM running.
    senderThread.setDaemon(true);
    senderThread.start();
    started = true;
  }

}
