/*
 * Debounces triggers. Each scheduleTrigger call adds optional data and starts or restarts a delay.
 * Only after a quiet period of sleepTime milliseconds does a daemon worker thread pass all
 * collected data to onTrigger and then clear it. A scheduled flag kept on the action links the two
 * sides. A repeat call while a trigger is scheduled interrupts the sleeping worker, so the delay
 * starts over. The worker is created on the first call and loops forever. halt interrupts it,
 * clears the flag and discards pending data.
 */
package com.talnolio.javarebel.idea.plugin.settings.misc;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class TriggerBuffer<T> {
  /**
   * This counter is used only to number worker thread names.
   */
  private static int threadCounter = 0;
  private final long sleepTime;
  private volatile TriggerJob job;

  private final TriggerAction triggerAction;

  public TriggerBuffer(TriggerAction<T> action, TimeUnit timeUnit, int time) {
    // For example, (SECONDS, 2) gives a delay of 2000 ms.
    this.sleepTime = timeUnit.toMillis(time);
    this.triggerAction = action;
  }

  public void scheduleTrigger() {
    scheduleTrigger(null);
  }

  public void scheduleTrigger(@Nullable T data) {
    synchronized (this) {
      // The worker is created once and reused, so later calls only add data and signal it.
      if (job == null) {
        job = new TriggerJob(triggerAction);
      }
      // Null data still schedules a trigger but adds nothing to the batch.
      if (job != null && data != null) {
        job.addData(data);
      }
    }

    // If a trigger is already pending, interrupting the sleeping worker sends it back around the
    // loop to sleep the full delay again, so a burst of calls collapses into one onTrigger.
    if (triggerAction.getScheduled()) {
      job.interrupt();
    } else {
      triggerAction.setScheduled(true);
      // The worker sits in wait() only when nothing was pending, and notify wakes it to begin the
      // delay.
      if (job.thread.getState().equals(Thread.State.WAITING)) {
        synchronized (job) {
          job.notify();
        }
      }
    }
  }

  public void halt() {
    if (job != null) {
      job.interrupt();
      triggerAction.setScheduled(false);
      job.clearData();
    }
  }
  
  private final class TriggerJob implements Runnable {

    private final Collection<T> datas;
    private final TriggerAction<T> triggerAction;
    private final Thread thread;
    private volatile boolean locked = false;
    
    private TriggerJob(final TriggerAction<T> triggerAction) {
      this.datas = new LinkedList<T>();
      this.thread = new Thread(this, "rebel-idea-triggerJob-" + (++threadCounter));
      this.thread.setDaemon(true);
      this.triggerAction = triggerAction;
      this.thread.start();
    }

    private void clearData() {
      synchronized (datas) {
        this.datas.clear();
      }
    }
    
    private void addData(T data) {
      synchronized (datas) {
        this.datas.add(data);
      }
    }

    private void interrupt() {
      // While onTrigger runs, locked is true and interrupts are skipped, so a batch in progress is
      // not cut off.
      if (!locked) {
        this.thread.interrupt();
      }
    }

    @Override
    public void run() {
      while (true) {
        synchronized (this) {
          try {
            // Blocks until notified whenever no trigger is pending.
            if (!triggerAction.getScheduled()) wait();
            Thread.sleep(TriggerBuffer.this.sleepTime);
            locked = true;
            // The flag is cleared before onTrigger runs, so calls made during the callback
            // schedule a new round.
            triggerAction.setScheduled(false);
            synchronized (datas) {
              triggerAction.onTrigger(datas);
              clearData();
            }
            locked = false;
          } catch (InterruptedException e) {
            locked = false;
          }
        }
      }
    }
  }

}
