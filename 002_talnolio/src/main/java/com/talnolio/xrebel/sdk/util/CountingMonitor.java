package com.talnolio.xrebel.sdk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-thread nesting counter; each thread keeps its own count and saved-value stack.
 */
public class CountingMonitor {

  private static class MonitorHolder {
    public int counter = 0;
    /**
     * Stack of counters stashed by saveAndExit, restored last-in first-out.
     */
    public List<Integer> savedCounterStack = new ArrayList<Integer>();
  }

  private static class Monitor extends ThreadLocal<MonitorHolder> {

    @Override
    protected MonitorHolder initialValue() {
      return new MonitorHolder();
    }

    public MonitorHolder value() {
      return get();
    }

    public void enter() {
      value().counter++;
    }

    public void exit() {
      // Not clamped: unbalanced exits drive the counter negative, and isActive then stays false.
      value().counter--;
    }

    public boolean isActive() {
      return value().counter > 0;
    }

    public void restoreAndEnter() {
      MonitorHolder holder = value();
      // Every restore must pair with an earlier saveAndExit on the same thread.
      if (holder.savedCounterStack.isEmpty()) {
        throw new IllegalStateException("Cannot restore monitor counter, no saved counters");
      }
      // The counter must be back to 0, so enters made since the save must all have exited.
      if (holder.counter != 0) {
        throw new IllegalStateException("Counter is expected to be 0 but is: " + value().counter);
      }
      // E.g. counter 3, save gives 0 and stack [3]; restore sets 3 again and empties the stack.
      holder.counter = holder.savedCounterStack.remove(holder.savedCounterStack.size() - 1);
    }

    public void saveAndExit() {
      MonitorHolder holder = value();
      holder.savedCounterStack.add(holder.counter);
      holder.counter = 0;
    }
  }

  /**
   * Instance field, so separate CountingMonitor objects count independently.
   */
  private final Monitor monitor = new Monitor();

  /**
   * Increment counter.
   */
  public void enter() {
    monitor.enter();
  }

  /**
   * Decrement counter.
   */
  public void exit() {
    monitor.exit();
  }

  /**
   * Return whether call to this method happened on a thread where counter is > 0.
   */
  public boolean isActive() {
    return monitor.isActive();
  }

  /**
   * Return current level of the counter for current thread.
   */
  public int level() {
    return monitor.value().counter;
  }

  /**
   * Increment counter by given amount.
   */
  public void enter(int count) {
    monitor.value().counter += count;
  }

  /**
   * Decrement counter by given amount.
   */
  public void exit(int count) {
    monitor.value().counter -= count;
  }

  /**
   * Restore previous counter value before last {@link #saveAndExit()} invocation.
   * 
   * <p>
   * Note that this method assumes that you have saved counter value earlier.
   */
  public void restoreAndEnter() {
    monitor.restoreAndEnter();
  }

  /**
   * Store current counter value and set it to (temporary) 0.
   */
  public void saveAndExit() {
    monitor.saveAndExit();
  }
}
